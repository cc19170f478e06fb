package com.mideria.cache;

import android.content.Context;

/**
 * Delete helper class to wrap list uses the cardstorage immediate delete method
 */
public class CardDeleter implements CardRemover
{
    private boolean external = true;
    private Context context;

    public CardDeleter(Context context, boolean external)
    {
        this.context = context;
        this.external = external;
    }

    @Override
    public boolean removeCard(int cardNumber)
    {
        return CardStorage.removeCard(context, cardNumber, external);
    }
}

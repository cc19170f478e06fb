package com.mideria.cache;

/**
 * Delete helper interface to wrap list element deletion into cardstorage
 */
public interface CardRemover
{
    boolean removeCard(int cardNumber);
}

package com.mideria.myIDSecurityLibrary;

import android.content.Context;

import com.mideria.mcm.HostJavaSecureKeystore;

import java.util.ArrayList;
import java.util.List;

/**
 * Read access to the keystore: the card layouts held for each identity, and the PIN state.
 */
public class KSAccess
{
    // One identity and the card layout data held for it
    public static class CardDataAndIdentity {
        public String cardData;
        public String identity;
    }

    // Filled by the native keystore: two arrays paired by index
    public static class CardDataAndIdentityArrays {
        public String[] identity;
        public String[] cardLayoutData;
    }

    public KSAccess(Context context)
    {
    }

    /**
     * @return the card layouts of one entry per identity, in keystore order
     */
    public List<String> getAllCardLayouts()
    {
        List<String> cardLayouts = new ArrayList<>();
        for (CardDataAndIdentity cardData : HostJavaSecureKeystore.getCardDataAndIdentities())
            cardLayouts.add(cardData.cardData);
        return cardLayouts;
    }

    /**
     * @return the card layouts held for the identity, null when it has none
     */
    public String getCardLayoutDataForIdentity(String identity)
    {
        for (CardDataAndIdentity cardData : HostJavaSecureKeystore.getCardDataAndIdentities())
            if (cardData.identity.equals(identity))
                return cardData.cardData;
        return null;
    }

    /**
     * @return true when no PIN attempts remain
     */
    public boolean pinBlocked()
    {
        return HostJavaSecureKeystore.noAttemptsRemaining();
    }
}

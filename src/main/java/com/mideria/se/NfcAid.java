/*
 * Off-host APDU service for NFC card emulation; onBind returns null, giving no binder.
 */
package com.mideria.se;

import android.content.Intent;
import android.nfc.cardemulation.OffHostApduService;
import android.os.IBinder;

public class NfcAid extends OffHostApduService {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Delivers a signing outcome to an ISigningResult on the main thread. Each invoke method wraps the
 * call in a Runnable posted to the main looper and returns at once, so the callback runs later, in
 * posting order, even when invoked from a worker thread.
 */
package com.mideria.myIDSecurityLibrary;

import android.os.Handler;
import android.os.Looper;

public class SigningCallbackUtilities
{
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ISigningResult mProvidedCallback;

    public SigningCallbackUtilities(ISigningResult providedCallback)
    {
        this.mProvidedCallback = providedCallback;
    }

    private synchronized void lock()
    {
        try
        {
            wait();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private synchronized void unlock()
    {
        notify();
    }

    public void invokeSigningErrorCallback(final Exception e)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                mProvidedCallback.signingError(e);
            }
        };
        // post returns without waiting, so the caller cannot tell when, or whether, signingError
        // has run.
        mMainHandler.post(runnable);
    }

    public void invokeSigningSuccessCallback(final MyIdSignDataResponse response)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                mProvidedCallback.signingSuccess(response);
            }
        };
        mMainHandler.post(runnable);
    }
}

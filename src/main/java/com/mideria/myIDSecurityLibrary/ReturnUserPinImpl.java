/*
 * Lets a worker thread get a user PIN from a callback that must run on the main thread.
 * promptForUserPin posts the callback to the main looper, then blocks on this object's monitor
 * until setResult stores the PIN and wakes it. The remaining-attempts count is read once, at
 * construction, from a soft-cert signer.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ReturnUserPinImpl implements IReturnUserPin
{
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IPinCallback mProvidedPinCallback;
    private String mProvidedUserPin;
    // Set by setResult, so a PIN given before the calling thread waits is not lost
    private boolean mUserPinProvided;
    private Integer attemptsRemaining;
    private boolean isFirstAttempt;

    public ReturnUserPinImpl(IPinCallback providedPinCallback, Context applicationContext, boolean isFirstAttempt)
    {
        this.mProvidedPinCallback = providedPinCallback;
        this.isFirstAttempt = isFirstAttempt;
        // remainingAttempts returns text, so a non-numeric value makes parseInt throw
        // NumberFormatException out of the constructor.
        attemptsRemaining = Integer.parseInt(new SoftCertSecureSigner(new SoftStoreIdentitySource(), applicationContext)
                .remainingAttempts());
    }

    private synchronized void lock()
    {
        try
        {
            // Looping on the flag covers spurious wakeups. The flag is never cleared, so any later
            // wait on this instance returns at once.
            while (!mUserPinProvided)
                wait();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    private synchronized void unlock()
    {
        mUserPinProvided = true;
        notify();
    }

    @Override public Integer attemptsRemaining()
    {
        return attemptsRemaining;
    }

    @Override public boolean isFirstAttempt()
    {
        return isFirstAttempt;
    }

    public String promptForUserPin()
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                mProvidedPinCallback.provideUserPin(ReturnUserPinImpl.this);
            }
        };

        mMainHandler.post(runnable);
        // Must be called off the main thread, because waiting there would stop the posted callback
        // from ever running.
        lock();

        return mProvidedUserPin;
    }

    @Override public void setResult(String userPin)
    {
        mProvidedUserPin = userPin;
        unlock();
    }
}

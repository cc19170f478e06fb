/*
 * Runs on a background thread to open an Open Mobile API SE service, wait for it to connect and
 * pick a secure element reader, preferring a UICC/SIM reader over a microSD one. A found reader is
 * wrapped with the service in a SecureElementAPI, turned into a UiccIdentitySource and handed to
 * the library object passed in; on every other path that reaches a created service, the service is
 * shut down. serviceConnected and doCancel wake the waiting thread through one lock and condition,
 * and the task re-checks isCancelled at each stage so that a cancel ends it quickly.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

final class ScanForUiccTask extends AsyncTask<Object, Void, Void> implements SEService.CallBack
{
    private Context _context;
    private SEService _seService;
    // Made with the task, so that doCancel has a lock to take even before the task has started
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _seServiceAnswered = _lock.newCondition();

    // Main method, called on a background thread, which when cancelled (by calling doCancel) must quickly finish
    @Override
    protected Void doInBackground(Object... providedInfo)
    {
        if (isCancelled())
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Not starting scan for UICC as it's already been cancelled");
            return null;
        }

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Starting scan for UICC on a background thread");

        // Expects providedInfo to hold a Context followed by a MyIDSecurityLibraryPrivate; any
        // other types fail with ClassCastException.
        _context = (Context) providedInfo[0];
        MyIDSecurityLibraryPrivate securityLibraryPrivate = (MyIDSecurityLibraryPrivate) providedInfo[1];

        initService();

        // initService leaves the field null when SEService creation throws, so there is nothing to
        // shut down.
        if (_seService == null)
        {
            return null;
        }

        if (!isCancelled())
        {
            waitForSEServiceToConnect();
        }

        // This point is also reached after a wait that ended by cancellation or interruption
        // rather than by connection, so the connection is checked again here.
        if (!_seService.isConnected())
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Shutting down SE service and exiting background thread that was performing scan (1)");
            _seService.shutdown();
            _seService = null;
            return null;
        }

        Reader secureElementReader = findSecureElementReader();

        if (secureElementReader != null)
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Success, found UICC SIM reader");

            // Only the service and reader are set; the session field is left null.
            SecureElementAPI api = new SecureElementAPI();
            api._seService = _seService;
            api._reader = secureElementReader;

            UiccIdentitySource uiccIS = new UiccIdentitySource(api);

            // If a cancel arrived during the scan, the source's reader is closed and control falls
            // through to shut down the service.
            if (!isCancelled())
            {
                // Returns without shutting the service down, because the registered source uses it
                // through api.
                securityLibraryPrivate.registerUiccIdentitySource(uiccIS);
                return null;
            }
            else
            {
                uiccIS.closeReader();
            }
        }

        // No identity source was registered, so shut down the SE service and exit the background thread
        // that scanned for the UICC
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Shutting down SE service and exiting background thread that was performing scan (2)");
        _seService.shutdown();
        _seService = null;

        return null;
    }

    /**
     * cancel(false) does not interrupt the thread, so the signal is what wakes a thread waiting
     * for the connection; that thread then sees isCancelled and stops waiting.
     */
    public void doCancel()
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering doCancel");

        cancel(false);

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Signaling change in SE service status");
        signalForSEService();

        if (_seService != null)
        {
            MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Shutting down SE service");
            _seService.shutdown();
        }

        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Scan cancelled");
    }

    private void initService()
    {
        // The default message is kept when a SecurityException is thrown; any other exception
        // replaces it with that exception's message, and success returns before anything is
        // logged.
        String error = "Binding not allowed, ensure uses-permission org.simalliance.openmobileapi.SMARTCARD is specified";

        try
        {
            _seService = new SEService(_context, this);
            return;
        }
        catch (SecurityException e)
        {
        }
        catch (Exception e)
        {
            error = "Exception: " + e.getMessage();
        }

        MyIDSecurityLibraryPrivate.log(Log.ERROR, error);
    }

    private void signalForSEService()
    {
        // Signalling under _lock means the signal cannot slip in between the waiter's checks and
        // its await, which releases the lock.
        _lock.lock();
        try
        {
            if (_seServiceAnswered != null)
                _seServiceAnswered.signal();
        }
        finally
        {
            _lock.unlock();
        }
    }

    private void waitForSEServiceToConnect()
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Waiting for Open Mobile SE Service to connect");

        _lock.lock();
        try
        {
            // Both conditions are checked under the lock before each await, so a connection or
            // cancel that happened earlier is not missed, and a wakeup that changes neither goes
            // round again.
            while (true)
            {
                if (_seService.isConnected())
                    break;

                if (isCancelled())
                    break;

                _seServiceAnswered.await();
            }
        }
        catch (InterruptedException e)
        {
            // Intentionally empty
        }
        finally
        {
            _lock.unlock();
        }
    }

    @Override
    public void serviceConnected(SEService service)
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "serviceConnected was called");

        // Signals only for the service this task created; a callback for any other instance is
        // ignored.
        if (_seService == service)
        {
            MyIDSecurityLibraryPrivate.log(Log.INFO, "Open Mobile SE Service connected");
            signalForSEService();
        }
    }

    /**
     * Scans every reader and keeps those with a secure element present in two lists: names
     * containing UICC or SIM (case-sensitive), and names equal, ignoring case, to the two microSD
     * names. The first UICC reader wins, otherwise the first microSD one; for example, readers
     * SIM1 and Mobile Security Card, both present, return SIM1. Returns null on an exception, when
     * nothing matches, or once cancelled.
     */
    private Reader findSecureElementReader()
    {
        MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Entering findSecureElementReader");

        List<Reader> readers_uicc = new ArrayList<>();
        List<Reader> readers_microSD = new ArrayList<>();
        Reader[] readers = null;

        try
        {
            readers = _seService.getReaders();
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "Caught exception from getReaders: " + e.getMessage());
            return null;
        }

        // A null or empty reader array, or a cancel, ends the scan without looking at any names.
        if (readers == null || readers.length == 0 || isCancelled())
        {
            MyIDSecurityLibraryPrivate.log(Log.INFO, "No Secure Element readers available");
            return null;
        }

        for (Reader r : readers)
        {
            String name = r.getName();
            // Default text, logged as it is when the name is null.
            String message = "Reader name is null";

            if (name != null)
            {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "Reader name is " + name);

                if (name.contains("UICC") || name.contains("SIM"))
                {
                    if (r.isSecureElementPresent())
                    {
                        readers_uicc.add(r);
                        message = "secure element present";
                    }
                    else
                    {
                        message = "secure element not present";
                    }

                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, message);
                }

                // Reader names used for microSD secure elements
                if (name.equalsIgnoreCase("Mobile Security Card") || name.equalsIgnoreCase("Mobile Security Card Plugin"))
                {
                    if (r.isSecureElementPresent())
                    {
                        readers_microSD.add(r);
                        message = "secure element present";
                    }
                    else
                    {
                        message = "secure element not present";
                    }

                    MyIDSecurityLibraryPrivate.log(Log.DEBUG, message);
                }
            }
            else
            {
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, message);
            }
        }

        if (readers_uicc.isEmpty())
        {
            MyIDSecurityLibraryPrivate.log(Log.INFO, "Could not find UICC secure element");

            if (readers_microSD.isEmpty())
            {
                MyIDSecurityLibraryPrivate.log(Log.INFO, "Could not find microSD secure element");
                return null;
            }
            else
            {
                Reader reader = readers_microSD.get(0);

                MyIDSecurityLibraryPrivate.log(Log.INFO, "Selected microSD reader: " + reader.getName());

                if (isCancelled())
                    return null;
                else
                    return reader;
            }
        }
        else
        {
            Reader reader = readers_uicc.get(0);

            MyIDSecurityLibraryPrivate.log(Log.INFO, "Selected UICC reader: " + reader.getName());

            if (isCancelled())
                return null;
            else
                return reader;
        }
    }
}

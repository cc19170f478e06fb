package com.mideria.myIDSecurityLibrary;

import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

// A class for keeping in one place the various information needed to perform communication with the Secure Element API
class SecureElementAPI
{
    public SEService _seService;
    /**
     * ScanForUiccTask fills only the service and reader; _session starts as null.
     */
    public Session _session;
    public Reader _reader;
}

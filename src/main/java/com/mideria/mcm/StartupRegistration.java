/*
 * Declares the native registration check used with both contexts and a logging level.
 */
package com.mideria.mcm;

import android.content.Context;

public class StartupRegistration
{
	
    public static native boolean doRegistrationWithBothContexts(Context mainActivityContext, Context applicationContext, int loggingLevel);    

}

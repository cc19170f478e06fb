/*
 * Reads and saves a translations string in app preferences under the "local_translations" key.
 */
package com.mideria.i18n;

import android.content.Context;

import com.mideria.util.PrefsUtils;

public class LocalTranslations {
    public static String getLocalTranslations(Context context) {
        return PrefsUtils.getPreference(context, "local_translations");
    }

    public static boolean saveLocalTranslations(Context context, String translations) {
        return PrefsUtils.putString(context, "local_translations", translations);
    }
}

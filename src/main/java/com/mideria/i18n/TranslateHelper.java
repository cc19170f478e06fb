/*
 * Looks up UI text from several sources and applies it to views and menu items. A HostThread
 * supplies its own translations once initialised and defaults before that. resolveTranslation
 * ranks those sources: server text first, then resource text, then a string resource id. The id is
 * read through a weakly held Resources object that setResources installs. It also builds lowercase
 * language-country locale tags and maps English and French variants to one supported locale each.
 */
package com.mideria.i18n;

import android.content.res.Resources;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.mideria.util.Logger;
import com.mideria.util.StringUtils;
import com.mideria.mcm.HostThread;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class TranslateHelper {

	private static String SEPARATOR = "-";

	public static String getLocaleTag() {

		// Builds a lowercase tag such as "en-us" from the default locale; with no country it ends
		// in a bare "-".
		String localeTag = Locale.getDefault().getLanguage().toLowerCase(Locale.US)
				+ SEPARATOR
				+ Locale.getDefault().getCountry().toLowerCase(Locale.US);

		return localeTag;
	}

	public static String translateFromThread(HostThread hThread, String controlName) {
		// Returns "" when no thread is given.
		String translation = "";

		if (hThread != null) {
			if (hThread.isInitialised()) {
				translation = hThread.getTranslation(controlName);
			} else {
				translation = hThread.getDefaultTranslation(controlName);
			}
		}

		return translation;
	}

	public static String translateFromThreadWithId(HostThread hThread, String controlName, int id) {

		String translation = "";

		if (hThread != null) {
			if (hThread.isInitialised()) {
				translation = hThread.getTranslation(controlName);
			} else {
				translation = hThread.getDefaultTranslation(controlName);
			}
		}

		// Text from the thread wins; the id is read only when that text is blank.
		return translateWithId(translation, id);
	}

	public static String translateWithId(String serverText, int id) {
		// Passing null Resources makes the lookup use the reference stored by setResources.
		return resolveTranslation(serverText, null, null, id);
	}

	private static String resolveTranslation(String serverText, String resourceText, Resources resources, int id) {

		String translation = "";

		// When debugMarkers is set, "***" is returned if no source gives text; it is false here
		// and never changed.
		if (debugMarkers) {
			translation = "***";
		}

		//	If we have something OTA then return that
		if (StringUtils.isNotBlank(serverText)) {

			translation = serverText;

		} else if (StringUtils.isNotBlank(resourceText)) {

			//	Else if we have something in the local resource string, then use that
			translation = resourceText;

		} else if (id > 0) {
			//	Else get hold of the default language translation

			String langText = "";

			// Failures in the lookup, such as an unknown id, are logged and leave langText blank.
			try {
				if (resources != null) {
					langText = resources.getString(id);
				} else {
					// The weak reference may be cleared once the Resources object is collected;
					// the lookup then yields blank text.
					if ((resourcesRef != null) && (resourcesRef.get() != null)) {
						langText = resourcesRef.get().getString(id);
					}
				}
			} catch (Exception e) {
				Logger.error("Error doing translation with id", "" + id, e.getMessage());
			}

			if (StringUtils.isNotBlank(langText)) {
				translation = langText;
			} else if (debugMarkers) {
				translation = "*** " + id;
			} else {
				translation = "";
			}

		} else {
			// No text and an id of 0 or less: both errors are logged and "" is returned.
			Logger.error("translation id is invalid", "" + id);
			Logger.error("serverText, resText, id = ", serverText, resourceText, id);
		}

		return translation;
	}

	public static void setMenuTitle(MenuItem menu, HostThread hThread, String controlName) {

		if (hThread != null) {
			// Before initialisation, or when the translation is empty, the menu title is left as
			// it was.
			if (hThread.isInitialised()) {

				// use the translation from the hThread
				String translation = hThread.getTranslation(controlName);
				if ((translation != null) && !translation.isEmpty()) {
					menu.setTitle(translation);
				}
			}
		}
	}

	public static void setViewText(View view, HostThread hThread, String controlName, int id) {
		String translation = "";

		if (view != null) {
			if (hThread != null) {
				if (hThread.isInitialised()) {
					translation = hThread.getTranslation(controlName);
				} else {
					translation = hThread.getDefaultTranslation(controlName);
				}
			}

			((TextView) view).setText(translateWithId(translation, id));
		}
	}

	/**
	 * Held weakly so this static field does not keep Resources alive.
	 */
	private static WeakReference<Resources> resourcesRef;
	private static boolean debugMarkers = false;

	/**
	 * Returns false when null was passed; the null is still stored and id lookups then give blank
	 * text.
	 */
	public static boolean setResources(Resources resources) {

		resourcesRef = new WeakReference<Resources>(resources);

		return (resources != null);
	}

	public static String getSupportedLocale() {
		String locale = getLocaleTag();

		// reduce language variants to the supported locale
		if (locale.startsWith("en")) {
			// Every English variant maps to "en-us" and every French one to "fr-ca", e.g. "fr-fr"
			// becomes "fr-ca"; other tags pass through unchanged.
			locale = "en" + SEPARATOR + "us";
		} else if (locale.startsWith("fr")) {
			locale = "fr" + SEPARATOR + "ca";
		}

		return locale;
	}

	public static native String computeTranslationHash(String url);
}

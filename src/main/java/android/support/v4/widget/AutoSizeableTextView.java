/*
 * Auto-size contract for text views on platforms older than Android 8.1, used by TextViewCompat.
 */
package android.support.v4.widget;

import android.os.Build;

public interface AutoSizeableTextView {
    public static final boolean PLATFORM_SUPPORTS_AUTOSIZE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1;

    public void setAutoSizeTextTypeWithDefaults(final int autoSizeTextType);
}

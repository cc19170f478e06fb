/*
 * Sends an auto-size request to the platform TextView on Android 8.1 and later, otherwise to views
 * implementing AutoSizeableTextView; any other view is left unchanged.
 */
package android.support.v4.widget;

import android.os.Build;
import android.widget.TextView;

public final class TextViewCompat
{
    public static void setAutoSizeTextTypeWithDefaults(final TextView textView, final int n) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            textView.setAutoSizeTextTypeWithDefaults(n);
        }
        else if (textView instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView)textView).setAutoSizeTextTypeWithDefaults(n);
        }
    }
}

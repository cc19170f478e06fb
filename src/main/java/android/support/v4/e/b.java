package android.support.v4.e;

import android.os.Build;
import android.widget.TextView;

public final class b
{
    public static void a(final TextView textView, final int n) {
        if (Build.VERSION.SDK_INT >= 27) {
            textView.setAutoSizeTextTypeWithDefaults(n);
        }
        else if (textView instanceof a) {
            ((a)textView).a(n);
        }
    }
}

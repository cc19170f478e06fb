package android.support.v4.e;

import android.os.Build;

public interface a {
    public static final boolean a = Build.VERSION.SDK_INT >= 27;

    public void a(final int autoSizeTextType);
}

/*
 * Stand-in for the support library's FragmentActivity, which TicketActivity extends; no registry
 * serves it. TicketActivity uses it as a plain Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}

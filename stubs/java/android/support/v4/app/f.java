/*
 * Stand-in for the support library's activity class that TicketActivity extends under its
 * shrunk name; no registry serves it. TicketActivity uses it as a plain Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public class f extends Activity {
}

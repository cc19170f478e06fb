/*
 * Exercises the certificate list screen and the certificate details screen under Robolectric. The
 * list is filled asynchronously from local broadcasts, so the tests drive the main looper by hand
 * until the expected view state appears. The rename test goes through the edit dialog and then
 * reads the stored name back from UserSpecifiedIdentities.
 */
package com.mideria.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mideria.mcm.R;
import com.mideria.myIDSecurityLibrary.UserSpecifiedIdentities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CertificatesActivityTest {

	@Test
	public void theEmptyKeystoreListsNoCertificates() throws Exception {
		CertificatesActivity screen = Robolectric.buildActivity(CertificatesActivity.class).setup().get();
		TextView none = screen.findViewById(R.id.textViewCertificatesNone);

		// CredentialNotify enumerates off the main thread, then broadcasts Add.Start and Add.Stop
		long deadline = System.currentTimeMillis() + 10000;
		// The deadline turns a missing stop broadcast into a failed assertion after ten seconds
		// instead of a hung test. Each pass sleeps briefly so the background work can post, then
		// idles the main looper to deliver what was posted.
		while (none.getVisibility() != View.VISIBLE) {
			assertTrue("no Add.Stop arrived", System.currentTimeMillis() < deadline);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With no certificates the list view is hidden and the empty-text view is shown in its
		// place.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.listViewCertificates).getVisibility());
		assertEquals(screen.getString(R.string.view_certificates_none), none.getText().toString());
	}

	@Test
	public void aPauseWithoutAStopKeepsTheListUpdated() {
		ActivityController<CertificatesActivity> controller = Robolectric.buildActivity(CertificatesActivity.class).setup();
		// a system dialog over the screen pauses it without stopping it
		controller.pause().resume();

		// LocalBroadcastManager.sendBroadcast returns true only when some registered receiver
		// matches the action, so this shows the Add.Stop receiver survived the pause and resume.
		// Idling the looper then lets it show the empty text.
		assertTrue("the list gets no more credential updates", LocalBroadcastManager.getInstance(controller.get())
				.sendBroadcast(new Intent("com.mideria.myIDSecurityLibrary.CredentialNotify.Add.Stop")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.textViewCertificatesNone).getVisibility());
	}

	@Test
	public void aRenameIsKeptForTheCertificate() {
		// HexCertificate is empty, so the details screen gets no certificate bytes. The rename
		// depends only on the serial number, the name extras and the device id.
		Intent details = new Intent().putExtra("HexCertificate", "").putExtra("CertificateSerialNumber", "0A1B")
				.putExtra("UserDefinedName", "Old name").putExtra("DefaultUserDefinedName", "Default name")
				.putExtra("KeystoreName", "SoftStore").putExtra("DeviceId", "device1");
		CertificatesExtendedActivity screen = Robolectric.buildActivity(CertificatesExtendedActivity.class, details).setup().get();

		screen.findViewById(R.id.certExtendedEditButton).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = edit.findViewById(R.id.editTextNewDisplayName);
		// The dialog's field starts with the current UserDefinedName.
		assertEquals("Old name", name.getText().toString());
		name.setText("Work phone");
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The serial 0A1B is read back under 0a1b, so the new name is stored per device id under
		// the lower-case serial.
		assertEquals("Work phone", new UserSpecifiedIdentities().getSpecifiedNames("device1").get("0a1b"));
	}
}

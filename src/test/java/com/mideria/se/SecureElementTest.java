/*
 * Checks two things in the secure-element package. The first is that the manifest registers NfcAid
 * as the single off-host APDU service, guarded by BIND_NFC_SERVICE, with an aid-filter in its
 * metadata. The second is that the logger, reached through HostThreadWrapper after
 * BehindLicenceCheck.start, appends lines to mcmlog.txt under the external files folder and can
 * delete that file.
 */
package com.mideria.se;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.OffHostApduService;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostThreadWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SecureElementTest {

	@Test
	public void nfcAidIsRegisteredAsAnOffHostApduServiceWithItsAid() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		List<ResolveInfo> services = packageManager.queryIntentServices(
				new Intent(OffHostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		// Exactly one service may answer the off-host intent; with a second, services.get(0) could
		// pick either one.
		assertEquals(1, services.size());
		ServiceInfo service = services.get(0).serviceInfo;
		assertEquals(NfcAid.class.getName(), service.name);
		assertEquals(android.Manifest.permission.BIND_NFC_SERVICE, service.permission);

		XmlResourceParser xml = service.loadXmlMetaData(packageManager, OffHostApduService.SERVICE_META_DATA);
		String aid = null;
		// Walks every pull-parser event: if several aid-filter tags appear, the last name wins,
		// and aid stays null when there is none.
		while (xml.next() != XmlPullParser.END_DOCUMENT) {
			if (xml.getEventType() == XmlPullParser.START_TAG && xml.getName().equals("aid-filter")) {
				aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
			}
		}
		assertEquals("F04D4944415050", aid);
	}

	@Test
	public void hostFileLoggerWritesMcmlog() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BehindLicenceCheck.start(activity);
		SecureElementLogger log = HostThreadWrapper.getInstance().getSecureElement();
		File file = new File(activity.getExternalFilesDir(null), "mcmlog.txt");
		// The expected line shows the format: the message, then the bytes as uppercase hex without
		// separators (0x0A and 0xFF give 0AFF), then the null argument printed as null, each
		// followed by one space.
		log.writeLog("signed", new byte[] {0x0A, (byte) 0xFF}, null);

		assertTrue(Files.readAllLines(file.toPath()).contains("signed 0AFF null "));
		assertTrue(log.deleteLogFile());
		assertFalse(file.exists());
		BehindLicenceCheck.stop();
	}
}

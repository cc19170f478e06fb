/*
 * Checks the public facade under Robolectric. onStart accepts an Activity and throws
 * InvalidContextException for its Application. Engine calls throw
 * NotRunningOnBackgroundThreadException on the main thread, and on a worker thread each one
 * answers with an empty array, empty string, false, zero or null. onStart also returns the same
 * instance until onStop, and a new one after it.
 */
package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyIDSecurityLibraryTest {

	@Test
	public void apiTakesAnActivityRefusesTheMainThreadAndAnswersFromTheEngine() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The Application of the very same Activity is refused, so onStart needs the Activity
		// object itself and not just any context from it.
		assertThrows(InvalidContextException.class, () -> MyIDSecurityLibrary.onStart(activity.getApplication()));
		MyIDSecurityLibrary library = MyIDSecurityLibrary.onStart(activity);

		byte[] data = {1, 2, 3};
		assertThrows(NotRunningOnBackgroundThreadException.class, () -> library.signData(data));
		assertThrows(NotRunningOnBackgroundThreadException.class, () -> library.decryptMail("mime"));
		// The thread check comes before the arguments are looked at: an empty certificate, which
		// gives null on a worker, still throws here.
		assertThrows(NotRunningOnBackgroundThreadException.class, () -> library.encryptDataWithCertificate(new byte[0], data));

		// The calls run in a FutureTask on a new thread. get with a five-second limit rethrows a
		// failed assertion from that thread as ExecutionException, or throws TimeoutException if
		// the work hangs.
		FutureTask<Void> worker = new FutureTask<>(() -> {
			byte[] none = new byte[0];
			assertArrayEquals(none, library.signData(data));
			assertArrayEquals(none, library.signDataWithAuthCertificate(data));
			assertArrayEquals(none, library.encryptData(data));
			assertArrayEquals(none, library.encryptDataWithCertificate(data, data));
			assertNull(library.encryptDataWithCertificate(none, data));
			assertNull(library.encryptDataWithCertificate(data, null));
			assertArrayEquals(none, library.decryptData(data));
			assertEquals("", library.signMail("mime"));
			assertEquals("", library.encryptMail("mime"));
			assertEquals("", library.decryptMail("mime"));
			assertFalse(library.verifyData(data));
			assertFalse(library.verifyMail("mime"));
			assertEquals(0, library.enumerateCertificates().length);
			assertNull(library.getClientCredential(null));
			assertNull(library.getClientCredentialWithThumbprint(null, data));
			return null;
		});
		new Thread(worker).start();
		worker.get(5, TimeUnit.SECONDS);
		// These three are called on the main thread and do not throw, so the background-thread
		// rule does not cover them.
		assertFalse(library.isCardPresent());
		assertEquals(0, library.numberOfCertificates());
		assertEquals("", library.versionNumber());

		assertSame(library, MyIDSecurityLibrary.onStart(activity));
		library.onStop();
		MyIDSecurityLibrary fresh = MyIDSecurityLibrary.onStart(activity);
		assertNotSame(library, fresh);
		fresh.onStop();
	}
}

/*
 * Tests how MyIDSecurityLibraryPrivate finds and drives card readers. The USB test sets up a USB
 * host, an attached ACR38U device and a Tactivo terminal, then calls the private scan methods. It
 * checks that each reader opens, that detach broadcasts close it and clear its field, and that the
 * Tactivo reader follows card insertion and removal and sends APDUs. The UICC test runs
 * ScanForUiccTask over two SEService readers and checks that APDUs get an answer only after
 * connecting and selecting. Static reader lists and terminals are cleared at the end for later
 * tests.
 */
package com.mideria.myIDSecurityLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mideria.mcm.BehindLicenceCheck.await;
import static com.mideria.mcm.BehindLicenceCheck.call;
import static com.mideria.mcm.BehindLicenceCheck.get;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.precisebiometrics.android.mtk.api.smartcardio.ATR;
import com.precisebiometrics.android.mtk.api.smartcardio.Card;
import com.precisebiometrics.android.mtk.api.smartcardio.CardTerminal;
import com.precisebiometrics.android.mtk.api.smartcardio.TerminalFactory;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;

@RunWith(RobolectricTestRunner.class)
public class CardReadersTest {

	/**
	 * The ATR given to both the card and the SIM reader, compared back through getATR.
	 */
	private static final byte[] ATR_BYTES = {0x3B, 0x02, 0x14};
	/**
	 * The reply the card channel and the SIM reader are set to return for an APDU.
	 */
	private static final byte[] OK = {(byte) 0x90, 0x00};

	@Test
	public void usbScanOpensTheAttachedReadersAndFollowsTheCard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Before the scan, the USB host feature is enabled and the manager package is installed.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		PackageInfo tactivoManager = new PackageInfo();
		tactivoManager.packageName = "com.precisebiometrics.android.mtk.manager";
		shadowOf(app.getPackageManager()).installPackage(tactivoManager);
		UsbDevice acr38 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x9000, 0, 0, 0, "ACS", "ACR38U", "1.0",
				new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(acr38, true);
		CardTerminal terminal = new CardTerminal("Tactivo reader");
		TerminalFactory.getDefault().terminals().attached.add(terminal);

		MyIDSecurityLibraryPrivate library = new MyIDSecurityLibraryPrivate(app);
		// The engine calls these private methods from the native layer
		call(library, "scanForUicc", new Class<?>[0]);
		call(library, "scanUSB", new Class<?>[0]);

		USBReader acr38Reader = (USBReader) get(library, "_acr38IdentitySource");
		assertEquals("ACR38U", acr38Reader.getName());
		assertTrue(acr38Reader._readerOpen);
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, acr38));
		// The detach broadcast is handled asynchronously, so the test polls until the field is
		// cleared and only then checks that the reader closed.
		await(() -> get(library, "_acr38IdentitySource") == null);
		assertFalse(acr38Reader._readerOpen);

		// The Tactivo source can appear after scanUSB returns, so await waits for it and returns
		// it once it is non-null.
		TactivoUSBReader tactivo = await(() -> (TactivoUSBReader) get(library, "_tactivoIdentitySource"));
		assertTrue(tactivo._readerOpen);
		assertEquals(0, tactivo.establishSourceConnection());
		Card card = new Card(new ATR(ATR_BYTES), "T=0");
		// Every APDU sent on the basic channel gets this same answer.
		card.getBasicChannel().answer = OK;
		terminal.insertCard(card);
		await(() -> tactivo._cardPresent);
		assertEquals(3, tactivo.establishSourceConnection());
		assertTrue(tactivo.isT0());
		assertArrayEquals(ATR_BYTES, tactivo.getATR());
		assertArrayEquals(OK, tactivo.sendAPDU(new byte[] {0x00, (byte) 0xCA, 0x00, 0x00}));
		terminal.removeCard();
		await(() -> !tactivo._cardPresent);

		// The Tactivo detach uses its own broadcast action with type 1. Afterwards the source is
		// cleared and the UICC scan task is gone.
		app.sendBroadcast(new Intent("com.precisebiometrics.android.mtk.DEVICE_DETACHED").putExtra("type", 1));
		await(() -> get(library, "_tactivoIdentitySource") == null);
		assertFalse(tactivo._readerOpen);
		assertNull(get(library, "_scanForUiccTask"));
		library.onStop();
		TerminalFactory.getDefault().terminals().attached.clear();
	}

	@Test
	public void uiccScanRegistersTheSimReaderAndSendsApdusOnTheSelectedChannel() throws Exception {
		Reader sim = new Reader("SIM1");
		sim.atr = ATR_BYTES;
		sim.answer = OK;
		SEService.readers = new Reader[] {new Reader("eSE1"), sim};
		Application app = RuntimeEnvironment.getApplication();
		MyIDSecurityLibraryPrivate library = new MyIDSecurityLibraryPrivate(app);

		// What ScanForUiccRunnable starts (up to API level 21)
		new ScanForUiccTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app, library);
		UiccIdentitySource uicc = await(() -> (UiccIdentitySource) get(library, "_uiccIdentitySource"));
		assertEquals("SIM1", uicc.getName());
		assertTrue(uicc._cardPresent);
		// Before establishSourceConnection, an APDU gets no answer.
		assertNull(uicc.sendAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}));
		assertEquals(3, uicc.establishSourceConnection());
		assertArrayEquals(ATR_BYTES, uicc.getATR());
		// Even after connecting, a read gets null until a SELECT APDU (0xA4) is sent. After that,
		// both the select and the read get the answer.
		assertNull(uicc.sendAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}));
		assertArrayEquals(OK, uicc.sendAPDU(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00}));
		assertArrayEquals(OK, uicc.sendAPDU(new byte[] {0x00, (byte) 0xB0, 0x00, 0x00}));

		// onStop closes the UICC reader and resets its name to empty.
		library.onStop();
		assertFalse(uicc._readerOpen);
		assertEquals("", uicc.getName());
		// The static reader list is reset so later tests don't see these readers.
		SEService.readers = new Reader[0];

		// A scan stopped while it still waits in the executor's queue
		new ScanForUiccTask().doCancel();
	}


}

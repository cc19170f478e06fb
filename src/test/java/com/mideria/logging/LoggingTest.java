/*
 * Tests the logging and diagnostics screens under Robolectric, with a host thread running behind
 * the licence check. The history screen is checked with an empty history and through its back
 * button. The more-details screen is checked for its status text and for the e-mail it prepares.
 * That e-mail is checked first with no log files. It is checked again after the host thread's
 * logger writes two logs and closes them into a zip, which is attached through the app's file
 * provider and then deleted.
 */
package com.mideria.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.HostThread;
import com.mideria.mcm.MainActivity;
import com.mideria.mcm.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	/** Presses "send diagnostic logs" and returns the e-mail the chooser is asked to send. */
	private static Intent sendLogs(Activity moreDetails) {
		moreDetails.findViewById(R.id.sendDiagnosticsLogButton).performClick();
		// The button opens a chooser around the real send intent, which is unwrapped from
		// EXTRA_INTENT so callers can check its action and attachments.
		Intent chooser = shadowOf(moreDetails).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void historyScreenWithTheEmptyStandInHistoryListsNothing() throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());

		Activity screen = Robolectric.buildActivity(LoggingAndDiagnosticsActivity.class).setup().get();

		assertEquals(screen.getString(R.string.logging_and_diagnostics),
				((TextView) screen.findViewById(R.id.loggingAndDiagnosticsHeaderText)).getText().toString());
		// With no history entries the list gets no adapter at all, rather than an empty one.
		assertNull(((ListView) screen.findViewById(R.id.listViewLoggingEntries)).getAdapter());
		screen.findViewById(R.id.backToMenuBtn).performClick();
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Back returns to MainActivity with start state 0.
		assertEquals(0, home.getIntExtra("com.mideria.mcm.start_state", -1));
	}

	@Test
	public void engineLogsAreZippedAndMailedFromMoreDetails() throws Exception {
		HostThread hostThread = BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		Intent fromError = new Intent().putExtra("HttpStatus", "500").putExtra("DiagnosticCode", "IA10046");
		Activity moreDetails = Robolectric.buildActivity(MoreDetailsActivity.class, fromError).setup().get();

		// The status and the diagnostic code come from the extras, each as a localised label, a
		// colon and the value, on separate lines.
		assertEquals(moreDetails.getString(R.string.http_status) + ": 500\n"
				+ moreDetails.getString(R.string.diagnostic_code) + ": IA10046",
				((TextView) moreDetails.findViewById(R.id.subHeaderText)).getText().toString());
		Intent mail = sendLogs(moreDetails);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(": IA10046\n"));
		// Before any logs exist, the mail still uses SEND_MULTIPLE, with the code in the body and
		// an empty attachment list.
		assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).isEmpty());

		// The engine logs a workflow, then closes its logs into a zip
		LoggerAndroid logger = hostThread.getLogger();
		// Logging is started with the two file names before anything is written. endLogging packs
		// both logs into the named zip and removes the loose files.
		logger.startLogging("Debug_1.log", "Message_1.log");
		logger.logToDiagnosticLog("debug line\n");
		logger.logToMessageLog("<request/>\n");
		logger.endLogging("Logs_1.zip");
		File folder = moreDetails.getExternalFilesDir(null);
		assertFalse(new File(folder, "Debug_1.log").exists());
		assertFalse(new File(folder, "Message_1.log").exists());
		// The XML reports the zip's name and byte size, so the expected size is read from the file
		// itself.
		assertEquals("<logfiles><file name=\"Logs_1.zip\" size=\"" + new File(folder, "Logs_1.zip").length() + "\"/></logfiles>",
				logger.getAllLogFileInfo());

		List<Uri> attached = sendLogs(moreDetails).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, attached.size());
		assertEquals("com.mideria.mcm.provider", attached.get(0).getAuthority());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(attached.get(0).getPath()))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				entries.add(entry.getName());
			}
		}
		// The zip holds the debug log first and then the message log, under their bare names.
		assertEquals(List.of("Debug_1.log", "Message_1.log"), entries);

		logger.deleteLogFile("Logs_1.zip");
		// Once the zip is deleted, the listing is an empty logfiles element.
		assertEquals("<logfiles></logfiles>", logger.getAllLogFileInfo());
	}
}

/*
 * Verifies that MainActivity, during startup, reads a token file from external storage and sets
 * the static TicketFlags switches from the tokens it finds. Before the activity runs, the test
 * saves every public TicketFlags field. Afterwards it restores them and deletes the file, because
 * the flags are static state that would otherwise carry into other tests.
 */
package com.mideria.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.mideria.mcm.MainActivity;
import com.mideria.tickets.TicketFlags;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugFlagsTest {

	private final File debugFile = new File(Environment.getExternalStorageDirectory(), "dev_mideria_mode.txt");
	private final Map<Field, Object> flags = new HashMap<>();

	@After
	public void restoreFlags() throws Exception {
		// The file is deleted first so a later startup in the same run does not pick up these
		// tokens.
		debugFile.delete();
		for (Map.Entry<Field, Object> flag : flags.entrySet()) {
			flag.getKey().set(null, flag.getValue());
		}
	}

	@Test
	public void debugFileTokensSwitchTheTicketFlagsAtStart() throws Exception {
		// getFields returns only public fields, and get(null) and set(null, ...) work on them
		// because they are static.
		for (Field flag : TicketFlags.class.getFields()) {
			flags.put(flag, flag.get(null));
		}
		debugFile.getParentFile().mkdirs();
		// The tokens are split by both newlines and spaces, so either separator has to be
		// accepted.
		Files.write(debugFile.toPath(), "${sd}\n${card_delete} ${menu}\n${list}".getBytes("UTF-8"));
		// The guard is forced true first, so the later assertion that it is false shows that
		// startup turned it off.
		TicketFlags.guardMenuEnabled = true;

		// setup runs create, start and resume, so the flags are checked after the whole startup
		// path.
		Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(TicketFlags.useExternalStorage);
		assertTrue(TicketFlags.testMode);
		assertTrue(TicketFlags.enableSmsCollect);
		assertTrue(TicketFlags.enableSupportMenu);
		assertFalse(TicketFlags.guardMenuEnabled);
		assertFalse(TicketFlags.enableTicketWorkflow);
		assertTrue(TicketFlags.enableAdminOptions);
	}
}

/*
 * Checks that removing a card by index rewrites the cached cards file in the app's files directory
 * so that only the remaining card layouts stay, and that indices outside the current range return
 * false and leave the file as it is.
 */
package com.mideria.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mideria.tickets.TicketFlags;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardStorageTest {

	@Test
	public void deletedCardLeavesNoTraceInTheCachedCardsFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file is read back directly, so these checks depend on CardStorage writing to this
		// exact name under getFilesDir.
		File cards = new File(context.getFilesDir(), "cacheCards.xt");
		assertTrue(CardStorage.appendCardData(context,
				"<cardLayout>A</cardLayout><cardLayout>B</cardLayout><cardLayout>C</cardLayout>", true, false));
		// as MainActivity.deleteCard builds it when a card is long-pressed in test mode
		CardDeleter deleter = new CardDeleter(context, TicketFlags.useExternalStorage);

		// The index is zero-based: of A, B and C, index 1 removes B and leaves A then C.
		assertTrue(deleter.removeCard(1));
		// Whitespace is stripped before comparing, so line breaks or indentation written between
		// layouts do not matter.
		String left = new String(Files.readAllBytes(cards.toPath()), "UTF-8").replaceAll("\\s", "");
		assertEquals("<cardLayout>A</cardLayout><cardLayout>C</cardLayout>", left);

		// Only two cards remain now, so index 2 and the negative index are both outside 0..1 and
		// must return false; removing index 1 again then drops C.
		assertFalse(deleter.removeCard(2));
		assertFalse(deleter.removeCard(-1));
		assertTrue(deleter.removeCard(1));
		assertEquals("<cardLayout>A</cardLayout>", new String(Files.readAllBytes(cards.toPath()), "UTF-8").replaceAll("\\s", ""));
	}
}

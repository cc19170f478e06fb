/*
 * Checks TicketActivity when no card layouts are stored. Whether it gets the extras of a tapped
 * card or an empty intent, it loads nothing into its WebView. A tapped card also writes no
 * cardImage.png. The static extractCardLayouts is checked on its own for how it splits the
 * engine's XML.
 */
package com.mideria.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.mideria.mcm.BehindLicenceCheck;
import com.mideria.mcm.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {

	@Test
	public void cardOfAnIdentityWithoutCardLayoutsShowsNothing() throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());
		// the extras MainActivity.openTicket sends for a tapped card
		Intent tapped = new Intent().putExtra("position", 1).putExtra("currentIdentity", "identity-1")
				.putExtra("useSecureKeyChain", true);

		Activity ticket = Robolectric.buildActivity(TicketActivity.class, tapped).setup().get();

		assertEquals(ticket.getString(R.string.title_activity_card_ticket),
				((TextView) ticket.findViewById(R.id.title)).getText().toString());
		// The shadow's last loadDataWithBaseURL stays null because no page was ever loaded into
		// the view.
		assertNull(shadowOf((WebView) ticket.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL());
		assertFalse(new File(ticket.getFilesDir(), "cardImage.png").exists());
	}

	@Test
	public void ticketWithoutIdentityWhileNoCardLayoutsAreStoredShowsNothing() throws Exception {
		BehindLicenceCheck.start(Robolectric.buildActivity(Activity.class).setup().get());

		Activity ticket = Robolectric.buildActivity(TicketActivity.class, new Intent()).setup().get();

		assertNull(shadowOf((WebView) ticket.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL());
	}

	@Test
	public void tappedPositionIndexesTheLayoutsOfTheIdentityInOrder() {
		// Each complete cardLayout element is kept in document order, which the tapped position
		// indexes. The whitespace and newline between elements are dropped, and trailing text
		// outside any element is ignored.
		assertEquals(List.of("<cardLayout>A</cardLayout>", "<cardLayout>B</cardLayout>"),
				TicketActivity.extractCardLayouts("<cardLayout>A</cardLayout> \n<cardLayout>B</cardLayout>tail"));
	}
}

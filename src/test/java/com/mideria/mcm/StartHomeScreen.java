/*
 * Builds MainActivity under Robolectric and prints each home screen section: title, licence check
 * outcome, card count, action list and PIN-locked banner.
 */
package com.mideria.mcm;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program: Robolectric hosts MainActivity, the launcher activity, and this prints what
 * its home screen shows. Run with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHomeScreen {

	@Test
	public void start() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs work posted to the main looper during setup, so the views show their final state
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("== " + text(home, R.id.title) + " ==");
		// isStarted is false when the licence check refused the start, as MainActivityTest shows.
		System.out.println("licence check: " + (HostThreadWrapper.getInstance().isStarted() ? "passed" : "refused, the app runs unlicensed"));
		System.out.println(text(home, R.id.textViewCards));
		LinearLayout cards = (LinearLayout) home.findViewById(R.id.cardLayout);
		// Cards count only when the scroll view is shown, so a hidden section prints 0 even if the
		// layout has children.
		System.out.println("  cards shown: " + (home.findViewById(R.id.horizontalScrollViewCards).isShown() ? cards.getChildCount() : 0));
		System.out.println(text(home, R.id.textViewActions));
		ListView actions = (ListView) home.findViewById(R.id.listViewActions);
		// The adapter can be null, for example when no list has been set, so the loop checks it on
		// each pass.
		for (int i = 0; actions.getAdapter() != null && i < actions.getAdapter().getCount(); i++) {
			System.out.println("  - " + actions.getAdapter().getItem(i));
		}
		View pinLocked = home.findViewById(R.id.textViewPinLocked);
		// The banner's text is read only when it is visible.
		System.out.println("PIN locked banner: " + (pinLocked.getVisibility() == View.VISIBLE ? text(home, R.id.textViewPinLocked) : "hidden"));
	}

	private static String text(MainActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}
}

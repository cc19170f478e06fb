package com.mideria.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startIsRefusedByTheLicenceCheckAndTheHomeScreenStillShows() throws Exception {
		BehindLicenceCheck.stop();

		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertNull(HostThreadWrapper.getInstance().getHostThread());
		assertFalse(HostThreadWrapper.getInstance().isStarted());
		ListView actions = (ListView) home.findViewById(R.id.listViewActions);
		assertEquals(2, actions.getAdapter().getCount());
		assertEquals(home.getString(R.string.action_list_QRProvisionMobileIdentity), actions.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.advanced_options), actions.getAdapter().getItem(1));
	}
}

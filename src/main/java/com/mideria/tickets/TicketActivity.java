/*
 * Shows one stored card layout as a rendered ticket image inside a WebView. onCreate picks the
 * layout text from either the secure keystore list or a KSAccess instance, using the identity and
 * position intent extras. It splits that text into individual <cardLayout> blocks and takes the
 * one at the requested position. showTicketFromData then scales it, and showCardImage draws it,
 * saves it as a PNG and loads an HTML page pointing at that file. onStart caches the default NFC
 * adapter so that onResume and onPause can reach it.
 */
package com.mideria.tickets;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.mideria.cache.CardStorage;
import com.mideria.layout.CardHtml;
import com.mideria.layout.CardLayout;
import com.mideria.layout.ImageDecoder;
import com.mideria.layout.ImageScaler;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm.AboutActivity;
import com.mideria.mcm.AppStateInfoActivity;
import com.mideria.mcm.HostJavaSecureKeystore;
import com.mideria.mcm.HostThreadWrapper;
import com.mideria.mcm.IntentExtras;
import com.mideria.mcm.R;
import com.mideria.myIDSecurityLibrary.KSAccess;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TicketActivity extends FragmentActivity {
	/**
	 * Set only by isNfcEnabled; stays null when the device has no NFC adapter or the lookup threw.
	 */
	private NfcAdapter nfcAdapter;
    WebView webView;
    /**
     * Returns every complete <cardLayout>…</cardLayout> block found in str, each re-wrapped in its
     * tags. A piece is kept only if it is not blank and its closing tag starts after index 0. For
     * example, the piece "A</cardLayout>x" gives closeIndex 1 and yields
     * "<cardLayout>A</cardLayout>", dropping the trailing "x". An empty layout, "</cardLayout>",
     * gives closeIndex 0 and is skipped.
     */
    public static List<String> extractCardLayouts(String str) {
        List<String> cardLayoutList = new ArrayList();
        int closeIndex;
        for (String cardLayout : StringUtils.split(str, "<cardLayout>")) {
            closeIndex = cardLayout.indexOf("</cardLayout>");
            if (StringUtils.isNotBlank(cardLayout) && closeIndex > 0) {
                cardLayoutList.add("<cardLayout>" + cardLayout.substring(0, closeIndex) + "</cardLayout>");
            }
        }

        return cardLayoutList;
    }

	private void showCardImage(CardLayout data) {
		if (data != null) {
			// 536 by 846 are the same target dimensions passed to ImageScaler.scale in
			// showTicketFromData.
			Bitmap ticketBitmap = ImageDecoder.decode(data, 536, 846);
            if (ticketBitmap != null) {
				// The third argument is the inverse of useExternalStorage, and the base directory
				// chosen below follows the same flag. Both must stay in step, or the page will
				// point at a directory the image was not written to.
				if (CardStorage.saveCardImage(this, ticketBitmap, !TicketFlags.useExternalStorage)) {
					// image is saved, load it
					String baseDir;
					if (TicketFlags.useExternalStorage) {
						baseDir = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
					} else {
						File f = getApplicationContext().getFilesDir();
						baseDir = f.getAbsolutePath().toString();
					}
					String cardImagePath = CardHtml.buildPath(baseDir, "cardImage.png");
					// The bitmap width goes into the HTML as a string.
					String html = CardHtml.buildImageHtml(cardImagePath, ""+ticketBitmap.getWidth());
					// Reload and cache clear come before loading new data, so a previously shown
					// image at the same path is not reused from cache.
					webView.reload();
					webView.clearCache(false);
					webView.loadDataWithBaseURL("", html, "text/html", "utf-8","");
					Animation loadAnims = AnimationUtils.loadAnimation(this, R.anim.fade_in);
					webView.startAnimation(loadAnims);
					
				} else {
					Logger.error("ticket bmp could not be saved");
				}
			} else {
				Logger.error("ticket bmp could not be drawn");
			}
		}
	}
	
	
	private void showTicketFromData(String ticketData) {
		if (StringUtils.isNotBlank(ticketData)) {
			// A blank ticketData, from no matching layout or an out-of-range position, skips
			// scaling and leaves the WebView empty.
			CardLayout data = ImageScaler.scale(ticketData, 536, 846);
			showCardImage(data);
		}
	}
	
	private boolean isNfcEnabled() {
		boolean nfcEnabled = false;
		try {
			// Stored in the field as a side effect; onStart calls this only for that side effect
			// and ignores the returned flag.
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter != null && nfcAdapter.isEnabled()) {
				nfcEnabled = true;
			}
		} catch (Exception e) {
			// Any exception is logged and reported as NFC disabled rather than propagated.
			Logger.error("Error could not initialise the NFC manager", e.getMessage());
		}
		return nfcEnabled;
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		boolean ispPortrait = getResources().getBoolean(R.bool.portrait_only);
		if (ispPortrait) {
			// lock the display in portrait mode (no auto-rotate)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
        Logger.verbose("Ticket ACtivity oncreate ___________________________");


        // The resource string passed last serves as the title source alongside the numeric
        // translation id.
        String title = TranslateHelper.translateFromThreadWithId(HostThreadWrapper.getInstance().getHostThread(), "891350", R.string.title_activity_card_ticket);

		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	getActionBar().setCustomView(R.layout.custom_action_bar);
    	TextView titleTextView = (TextView) findViewById(R.id.title);
    	titleTextView.setText(title);

		webView = (WebView) findViewById(R.id.webView1);
		// File access is enabled so the generated HTML can load the card image saved on disk.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
		
		Intent startctx = getIntent();
        // Index into the extracted layout blocks; defaults to 0, the first block.
        int position = startctx.getIntExtra(IntentExtras.position, 0);
        String identity = startctx.getStringExtra(IntentExtras.currentIdentity);
        List<String> allCardLayouts;
        String cardLayouts = "";
        boolean useSecureKeyChain = startctx.getBooleanExtra(IntentExtras.useSecureKeyChain, false);
        if (useSecureKeyChain)
        {
            List<KSAccess.CardDataAndIdentity> cardDataList = HostJavaSecureKeystore.getCardDataAndIdentities();
            if (identity != null)
            {
                // Pick the one we are after
                for (KSAccess.CardDataAndIdentity cardData : cardDataList)
                {
                    // When the identity matches no entry, cardLayouts stays "" and no ticket is
                    // shown.
                    if (cardData.identity.equals(identity))
                    {
                        cardLayouts = cardData.cardData;
                        break;
                    }
                }
            }
            else
            {
                // Pick the first one off the list
                if ((cardDataList != null) && (cardDataList.size() > 0))
                {
                    allCardLayouts = new ArrayList<String>();
                    allCardLayouts.add(cardDataList.get(0).cardData);
                    // Only the first keystore entry is used when no identity was passed.
                    cardLayouts = allCardLayouts.get(0);
                }
            }
        }
        else
        {
            KSAccess ksAccess = new KSAccess(getApplicationContext());
            if (identity != null)
                cardLayouts = ksAccess.getCardLayoutDataForIdentity(identity);
            else
            {
                // Without an identity, the first stored layout string is used.
                allCardLayouts = ksAccess.getAllCardLayouts();
                if (allCardLayouts.size() > 0)
                    cardLayouts = allCardLayouts.get(0);
            }
        }

        String ticketData = "";
		// Both checks must pass before splitting; otherwise ticketData stays "".
		if (StringUtils.isNotBlank(cardLayouts) && cardLayouts.contains("<cardLayout")) {
            Logger.verbose("cardLayouts", cardLayouts);
			List<String> specificLayoutData = extractCardLayouts(cardLayouts);
			// A position beyond the number of blocks leaves ticketData blank rather than throwing.
			if (specificLayoutData.size() > position)
				ticketData = specificLayoutData.get(position);
		}

		Logger.log("ticket", ticketData);
		showTicketFromData(ticketData);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// The settings-style entries below are always hidden on this screen, and guard and about
		// follow TicketFlags. Returning true lets the menu display.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);

		// hide these menu options
		MenuItem setServerUrlItem = menu.findItem(R.id.menu_set_server_url);
		setServerUrlItem.setVisible(false);
		MenuItem manualCertRenewalItem = menu.findItem(R.id.menu_manual_certificate_renewal);
		manualCertRenewalItem.setVisible(false);

		MenuItem stateInfoItem = menu.findItem(R.id.menu_state_info);
		stateInfoItem.setVisible(false);

		if (!TicketFlags.guardMenuEnabled) {
			MenuItem guardItem = menu.findItem(R.id.menu_guard);
			guardItem.setVisible(false);
		}
		if (!TicketFlags.aboutMenuEnabled) {
			MenuItem aboutItem = menu.findItem(R.id.menu_about);
			aboutItem.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		switch (id) {
		case R.id.menu_about:
			intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			// Returns false even after starting the activity.
			return false;
		case R.id.menu_state_info:
			intent = new Intent(this, AppStateInfoActivity.class);
			startActivity(intent);
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Logger.log("onPause");
		if (nfcAdapter != null) {
			// Null when NFC was unavailable at onStart, in which case there is nothing to disable.
			nfcAdapter.disableForegroundDispatch(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("+onResume");
		
		if (nfcAdapter != null) {
			// Passing null disables NDEF push from this activity while it is in the foreground.
			nfcAdapter.setNdefPushMessage(null, this);
		}
		Logger.log("-onResume");
	}
	
	
	protected void onStart() {
		super.onStart();
		Logger.log("onStart ");
		// Runs before onResume in the lifecycle, so the adapter field is set by the time onResume
		// reads it.
		isNfcEnabled();
	}
}

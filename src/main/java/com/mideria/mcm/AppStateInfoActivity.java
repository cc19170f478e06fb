/*
 * Fills a diagnostics screen with the carrier id, server URL and language from WorkflowProperties,
 * plus a yes or no lock state. Each value sits under a heading translated through the host thread,
 * with the string resource as fallback.
 */
package com.mideria.mcm;

import android.os.Bundle;
import android.widget.TextView;

import com.mideria.i18n.TranslateHelper;
import com.mideria.myIDSecurityLibrary.KSAccess;

/**
 * A small screen to show a variety of diagnostic information about the application.
 *
 */
public class AppStateInfoActivity extends BaseWorkflowActivity {



	/**
	 * Looks up the translation under resourceId for the host thread, falls back to the string
	 * resource defaultId, and puts the text in the view whose id is target.
	 */
	private void setTranslatedText( int target, int defaultId, String resourceId ) {

		TextView field = (TextView)findViewById( target );

		String text = TranslateHelper.translateFromThreadWithId( getHostThread(), resourceId, defaultId );

		field.setText( text );

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.activity_app_state_info);

		setTitle(TranslateHelper.translateFromThreadWithId(getHostThread(),
				"891078",
				R.string.title_activity_app_state_info));
		
		// Read once and used for all three value fields below.
		WorkflowProperties workflowProperties = HostThreadWrapper.getInstance().getWorkflowProperties();
	
		setTranslatedText( R.id.appStateMobileIdentifierHeading, R.string.appStateMobileIdentifier,"891349" );
		setTranslatedText( R.id.appStateServerUrlHeading, R.string.appStateServerUrl, "891071" );
		setTranslatedText( R.id.appStateLanguageHeading, R.string.appStateLanguage, "891301" );
		setTranslatedText( R.id.appStateLockedHeading, R.string.appStateLocked, "891352" );
		
		KSAccess ks = new KSAccess(this);
		
		TextView lockedField = (TextView)findViewById(R.id.appStateLocked);
		String yes = TranslateHelper.translateFromThreadWithId( getHostThread(), "891508", R.string.btn_yes );
		String no  = TranslateHelper.translateFromThreadWithId( getHostThread(), "891509", R.string.btn_no );
		// Shows yes when either the static MainActivity.pinLocked flag or the key store's
		// pinBlocked check is true. Both words are translated in the same way as the headings.
		lockedField.setText( ( MainActivity.pinLocked || ks.pinBlocked() ) ? yes : no );

		TranslateHelper.setViewText(this.findViewById(
				R.id.appStateMobileIdentifierHeading),
				getHostThread(),
				"891349",
				R.string.appStateMobileIdentifier);
		TextView field = (TextView)findViewById(R.id.appStateMobileIdentifier);
		field.setText( workflowProperties.getCarrierId() );
		
		TranslateHelper.setViewText(this.findViewById(
				R.id.appStateServerUrlHeading),
				getHostThread(),
				"891071",
				R.string.appStateServerUrl);		
		field = (TextView)findViewById(R.id.appStateUrl);
		field.setText( workflowProperties.getUrl() );
		
		TranslateHelper.setViewText(this.findViewById(
				R.id.appStateLanguageHeading),
				getHostThread(),
				"891301",
				R.string.appStateLanguage);		
		field = (TextView)findViewById(R.id.appStateLanguage);
		field.setText( workflowProperties.getLanguage() );
	}
	

}

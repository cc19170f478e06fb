/*
 * Sets each view VISIBLE or INVISIBLE; hidden views keep their layout space.
 */
package com.mideria.util;

import android.view.View;

public class ViewUtils {
	
	public static void setVisibility( boolean visible, View... views ) {
		for( View v : views ) {
			v.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
		}
	}
}

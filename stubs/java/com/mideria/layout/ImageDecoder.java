/*
 * Part of a plain stand-in for the card renderer (com.mideria.layout), which is not rebuilt here.
 * decode draws no card design: it gives a blank card of the requested size, a solid placeholder.
 */
package com.mideria.layout;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageDecoder {

	public static Bitmap decode(CardLayout layout, int width, int height) {
		if (layout == null) {
			return null;
		}
		Bitmap card = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		card.eraseColor(Color.rgb(0x1E, 0x6F, 0xB8));
		return card;
	}
}

package com.mideria.layout;

import java.io.File;

/**
 * Builds the page that TicketActivity's WebView shows for a saved card image.
 */
public class CardHtml {

	public static String buildPath(String dir, String file) {
		return new File(dir, file).getAbsolutePath();
	}

	// width is the decoded bitmap's width in pixels, as text.
	public static String buildImageHtml(String path, String width) {
		return "<html><body style=\"margin:0\"><img src=\"file://" + path + "\" width=\"" + width + "\"/></body></html>";
	}
}

/*
 * Part of a plain stand-in for the card renderer (com.mideria.layout), which is not rebuilt here:
 * a card layout as ImageScaler read it from the engine's XML.
 */
package com.mideria.layout;

public class CardLayout {

	final String xml;

	CardLayout(String xml) {
		this.xml = xml;
	}
}

/*
 * Part of a plain stand-in for the card renderer (com.mideria.layout), which is not rebuilt here.
 * scale accepts one well-formed <cardLayout> element from the engine, drawn later at the size
 * ImageDecoder is given; anything else gives null.
 */
package com.mideria.layout;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ImageScaler {

	public static CardLayout scale(String xml, int width, int height) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml.trim())));
			if (!"cardLayout".equals(document.getDocumentElement().getTagName())) {
				return null;
			}
			return new CardLayout(xml);
		} catch (Exception e) {
			return null;
		}
	}
}

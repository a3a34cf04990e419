/*
 * A SAX handler that collects string resources into the Properties object it was given.
 * startElement records the name attribute and empties the buffer. characters appends text while
 * inside a string element, and endElement stores the buffered text. The buffer is needed because a
 * parser may deliver one element's text in several characters calls.
 */
package com.belmetix.mobile.utilities;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Puts each <string name="key">text</string> of a strings file into the Properties it was given,
 * replacing a value already stored under that key.
 */
public class BelmetixStringsHandler extends DefaultHandler {

	private static final String StringElement = "string";

	private Properties properties;

	/**
	 * Null means the parser is outside a string element, so characters ignores text there. A
	 * string element with no name attribute also leaves this null, and its text is dropped.
	 */
	private String currentName = null;

	private StringBuilder currentText = new StringBuilder();

	public BelmetixStringsHandler(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (isStringElement(localName, qName)) {
			currentName = attributes.getValue("name");
			// Emptying the buffer keeps text from the previous string element out of this one.
			currentText.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentName != null) {
			currentText.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (currentName != null && isStringElement(localName, qName)) {
			properties.setProperty(currentName, currentText.toString());
			currentName = null;
		}
	}

	private boolean isStringElement(String localName, String qName) {
		// Both names are checked because which of localName and qName a SAX parser fills depends
		// on whether it is namespace-aware.
		return StringElement.equals(localName) || StringElement.equals(qName);
	}
}

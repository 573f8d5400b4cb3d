/*
 * Builds a lookup from unlocode strings to destination ids by SAX-parsing a destinations XML
 * document once, inside the constructor. The handler remembers the id of the most recent
 * destination element. When an alias element of type unlocode opens, it stores the text that
 * follows under that id. getDestinationId then resolves a code, retrying without spaces, and the
 * key set is exposed as the list of known destinations.
 */
package net.obdemex.sg.guides.gyg;

import android.util.Xml;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.obdemex.sg.guides.Destinations;
import net.obdemex.sg.log.SGLog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GYGDestinationsXML implements Destinations {
	
	private final String lang;
	/**
	 * Filled only during construction; a later alias with the same unlocode replaces the earlier
	 * mapping.
	 */
	private Map<String, String> unlocodesToIDs = new HashMap<String, String>();
	
	public GYGDestinationsXML(String xml, String lang) throws SAXException {
		this.lang = lang;
		parseIDs(xml);
	}

	@Override
	public String getLanguage() {
		return lang;
	}
	
	@Override
	public Collection<String> getDestinationUnlocodes() {
		return unlocodesToIDs.keySet();
	}
	
	/**
	 * Returns null when neither form is known; for example "DE BER" is tried as given, then as
	 * "DEBER".
	 */
	protected String getDestinationId(String unlocode) {
		String result = unlocodesToIDs.get(unlocode);
		if (result == null) { // try to remove spaces from unlocode
			result = unlocodesToIDs.get(unlocode.replaceAll(" ", ""));
		}
		return result;
	}
	
	private void parseIDs(String xml) throws SAXException {
		Xml.parse(xml, new DestinationsHandler());
	}
	
	private class DestinationsHandler extends DefaultHandler {
		
		/**
		 * Kept across elements, so an alias is tied to the last destination opened before it;
		 * aliases seen before any destination are skipped.
		 */
		private String destinationId = null;
		private boolean getUnlocode = false;
		
		@Override
		public void endDocument() throws SAXException {
			getUnlocode = false;	
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (getUnlocode) {
				try {
					if (destinationId != null) {
						unlocodesToIDs.put(new String(ch).substring(start, start + length), destinationId);
					}
				} catch (Exception e) {
					SGLog.error("", e);
				} finally {
					// Clearing here means only the first text chunk delivered after the alias
					// opens is stored.
					getUnlocode = false;
				}
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			try {
				if ("destination".equals(localName)) {
					destinationId = attributes.getValue("id");
				} else if ("alias".equals(localName) && "unlocode".equals(attributes.getValue("type"))) {
					getUnlocode = true;
				}
			} catch (Exception e) {}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				if ("alias".equals(localName) && getUnlocode) {
					getUnlocode = false;
				}
			} catch (Exception e) {}
		}
	}
}

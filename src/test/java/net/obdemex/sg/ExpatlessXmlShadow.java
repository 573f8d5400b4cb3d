/*
 * Replaces Xml.parse(String, ContentHandler) with the JDK's SAX parser, which reads the string and
 * sends its events to the caller's handler.
 */
package net.obdemex.sg;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** The device's SAX parsing of a string (Android's native Expat, which Robolectric lacks), done by the JDK's parser. */
@Implements(Xml.class)
public class ExpatlessXmlShadow {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// With namespace awareness on, startElement gets the namespace URI and local name
			// apart from the qualified name.
			factory.setNamespaceAware(true);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (SAXException e) {
			throw e;
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}
}

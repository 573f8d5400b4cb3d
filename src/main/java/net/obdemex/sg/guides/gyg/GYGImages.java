/*
 * Keeps the image formats offered by the remote API and picks one for a requested size. The
 * constructor SAX-parses the format XML, collecting width, height and id for each image_format
 * element. The handler sorts that list by pixel area when the document ends. getFormat then
 * binary-searches the sorted list by area, and the chosen id goes into a product image URL.
 */
package net.obdemex.sg.guides.gyg;

import android.util.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obdemex.sg.SGException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GYGImages {

	private List<ImageFormat> imageFormats = new ArrayList<ImageFormat>();
	
	public GYGImages(String xml) throws SGException {
		try {
			Xml.parse(xml, new ImageFormatsHandler());
		} catch (SAXException e) {
			throw new SGException("Failed to parse data", e);
		}
	}
	
	public String getImageURL(int productId, int width, int height) {
		return getImageURL(productId, getFormat(width, height));
	}
	
	private String getImageURL(int productId, int format) {
		return System.getProperty("sg.gyg.images", "http://www.getyourguide.com/https/") + "tour_img.php?id=" + productId + "&format_id=" + format;
	}
	
	/**
	 * Picks a format whose area equals the request, else the smallest larger one. With 100x50
	 * (5000) and 200x100 (20000), a 120x60 request (7200) gets -2, so insertion point 1 and the
	 * 200x100 id. A 300x300 request gets insertion point 2, past the end, so -1 is returned and
	 * placed in the URL as is.
	 */
	private int getFormat(int width, int height) {
		int i, id = -1;
		i = Collections.binarySearch(imageFormats, new ImageFormat(width, height, -1));
		if (i >= 0 && i < imageFormats.size()) {
			id = imageFormats.get(i).id; 
		} else {
			i = -(i + 1);
			if (i >= 0 && i < imageFormats.size()) {
				id = imageFormats.get(i).id;
			}
		}
		return id;
	}
	
	private static class ImageFormat implements Comparable<ImageFormat> {
		
		public final int width;
		public final int height;
		public final int id;
		
		public ImageFormat(int width, int height, int id) {
			this.width = width;
			this.height = height;
			this.id = id;
		}
		
		private int area() {
			return this.width * this.height;
		}

		@Override
		public int compareTo(ImageFormat another) {
			// For example, 100x50 (5000) sorts before 80x80 (6400); equal areas compare as equal.
			return area() > another.area() ? 1 : (area() < another.area() ? -1 : 0);
		}
	}
	
	private class ImageFormatsHandler extends DefaultHandler {
		
		private static final int NONE = 0, WIDTH = 1, HEIGHT = 2;
		private int currentNode = NONE;
		private int formatId = -1;
		/**
		 * Not reset between image_format elements, so a format lacking a width or height reuses
		 * the previous format's value.
		 */
		private int width = -1, height = -1;
		
		@Override
		public void startDocument() {
			currentNode = NONE;
			formatId = -1;
			width = -1;
			height = -1;
			imageFormats.clear();
		}
		
		@Override
		public void endDocument() throws SAXException {
			Collections.sort(imageFormats);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String value = new String(ch).substring(start, start + length);
			switch (currentNode) {
			case WIDTH:
				width = Integer.parseInt(value);
				break;
			case HEIGHT:
				height = Integer.parseInt(value);
				break;
			case NONE:
			default:
				break;
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			try {
				if ("image_format".equals(localName)) {
					// A missing or non-numeric id is swallowed, and formatId keeps its previous
					// value.
					formatId = Integer.parseInt(attributes.getValue("id"));
				} else if ("width".equals(localName)) {
					currentNode = WIDTH;
				} else if ("height".equals(localName)) {
					currentNode = HEIGHT;
				}
			} catch (Exception e) {}

		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("image_format".equals(localName)) {
				imageFormats.add(new ImageFormat(width, height, formatId));
			}
			// Reset on every closing tag, so text outside width and height is not parsed as a
			// number.
			currentNode = NONE;		
		}

	}
}

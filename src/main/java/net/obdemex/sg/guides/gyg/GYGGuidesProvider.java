/*
 * Fetches tour products for a destination from a remote XML API and turns them into GuideItem
 * entries keyed by product id. On first use, loadGuides loads the destination list and the image
 * format list. It then maps the unlocode to a destination id, downloads the product list through
 * the data provider's cache and parses it with DOM. The destinations and imageFormats fields are
 * shared state filled by those loaders. getImageURL depends on imageFormats, so it yields URLs
 * only after loadGuides has loaded the formats.
 */
package net.obdemex.sg.guides.gyg;

import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obdemex.sg.SGException;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.guides.GuideItem;
import net.obdemex.sg.guides.GuidesProvider;
import net.obdemex.sg.guides.URLBookingAction;
import net.obdemex.sg.log.SGLog;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GYGGuidesProvider extends GuidesProvider {
	
	private static final String partnerID = "YOUR_PARTNER_ID";
	/**
	 * Read once when the class initializes; the sg.gyg.base system property overrides the host,
	 * and each request URL appends its own parameters after the partner id.
	 */
	private static final String gygUrlBase = System.getProperty("sg.gyg.base", "https://api.getyourguide.com/") + "?partner_id=" + partnerID;
	
	protected GYGImages imageFormats;
	
	public GYGGuidesProvider(DataProvider dataProvider) {
		super("getyourguide", "GetYourGuide", dataProvider);
	}
	
	/**
	 * Shares the instance lock with loadDestinations, so the null checks and loads below run as
	 * one step per caller; returns null when the unlocode has no destination id or the product
	 * list yields no items.
	 */
	@Override
	public synchronized SparseArray<GuideItem> loadGuides(String lang, String unlocode, int num) throws SGException {
		// Loaded only while still null, so a later call with another lang reuses the lists fetched
		// for the first one unless loadDestinations is called again.
		if (destinations == null) {
			loadDestinations(lang);
		}
		if (imageFormats == null) {
			loadImagesFormats(lang);
		}
		SparseArray<GuideItem> products = null;
		String id = ((GYGDestinationsXML) destinations).getDestinationId(unlocode);
		if (id != null) {
			File productsXML = dataProvider.cacheURLContent(buildProductsURL(lang, id, num), false);
			products = parseProducts(productsXML);
		}
		return products;
	}
	
	@Override
	public String getImageURL(GuideItem item, int width, int height) {
		// Returns null until loadGuides has loaded the image formats.
		return imageFormats != null ? imageFormats.getImageURL(item.getId().intValue(), width, height) : null;
	}

	@Override
	public synchronized void loadDestinations(String lang) throws SGException {
		try {
			// Any failure, in fetching or in parsing, is rethrown as an SGException with the cause
			// attached, and destinations keeps its previous value because the assignment never
			// happens.
			destinations = new GYGDestinationsXML(dataProvider.getURLContent(buildDestinationsURL(lang), true), lang);
		} catch(Exception e) {
			throw new SGException("", e);
		}
	}
	
	private void loadImagesFormats(String lang) throws SGException {
		try {
			imageFormats = new GYGImages(dataProvider.getURLContent(buildImageFormatsURL(lang), true));
		} catch(Exception e) {
			throw new SGException("", e);
		}
	}
	
	private static String buildDestinationsURL(String lang) {
		return gygUrlBase + "&q=destination_list&language=" + lang;
	}
	
	private static String buildImageFormatsURL(String lang) {
		return gygUrlBase + "&q=image_format_list&language=" + lang;
	}
	
	private static String buildProductsURL(String lang, String destinationID, int num) {
		String maxResults = "";
		// -1 means no limit: num 10 appends "&max_results=10", while num -1 appends nothing.
		if (num != -1) {
			maxResults = "&max_results=" + num;
		}
		return gygUrlBase + "&q=product_list&destination_id=" + destinationID + "&language=" + lang + maxResults;
	}
	
	private SparseArray<GuideItem> parseProducts(File productsXML) {
		SparseArray<GuideItem> result = new SparseArray<GuideItem>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from downloaded content
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// parser does not support these features
			}
			// Together with the two features above, this keeps entity references in the downloaded
			// file from being expanded; if the features are rejected, parsing goes on with the
			// parser's defaults.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(productsXML);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("product");
			// A product with the same id as an earlier one replaces it in the SparseArray; an
			// exception from parseProduct, such as a missing id attribute, ends the loop but keeps
			// the products already added.
			for(int i = 0; i < nodeList.getLength(); i++) {
				GuideItem guide = parseProduct(nodeList.item(i));
				result.put(guide.getId(), guide);
			}
		} catch(Exception e) {
			SGLog.error("", e);
		}
		// An empty result, including one left empty by a parse failure before any product, becomes
		// null, so callers see the same value as for an unknown destination.
		if (result.size() <= 0) {
			result = null;
		}
		return result;
	}
	
	private GuideItem parseProduct(Node xml) {
		// The id and language attributes are required; if either is missing, the exception escapes
		// to parseProducts because it is outside the per-child try.
		Integer id = Integer.valueOf(xml.getAttributes().getNamedItem("id").getNodeValue());
		GuideItem item = new GuideItem(id, "getyourguide");
		item.setLang(xml.getAttributes().getNamedItem("language").getNodeValue());
		NodeList children = xml.getChildNodes();
		for(int i = 0; i < children.getLength(); i++) {
			// Each child is handled inside its own try, so a malformed element is logged and
			// skipped while the remaining fields are still read.
			try {
				Node node = children.item(i);
				String nodeName = node.getNodeName();
				if ("title".equals(nodeName)) {
					item.setTitle(node.getFirstChild().getNodeValue());
				} else if ("abstract".equals(nodeName)) {
					item.setDescription(node.getFirstChild().getNodeValue());
				} else if ("rating".equals(nodeName)) {
					try {
						Node child = node.getFirstChild();
						// An empty rating element leaves the rating unset, and unparsable text is
						// ignored without logging.
						if (child != null) {
							item.setRating(Float.valueOf(child.getNodeValue()));
						}
					} catch (NumberFormatException e) {}
				} else if ("price".equals(nodeName)) {
					NodeList priceChildren = node.getChildNodes();
					for(int j = 0; j < priceChildren.getLength(); j++) {
						Node priceNode = priceChildren.item(j);
						String priceNodeName = priceNode.getNodeName();
						if ("values".equals(priceNodeName)) {
							NodeList values = priceNode.getChildNodes();
							Currency localCurrency = Currency.getInstance(Locale.getDefault());
							if (values != null) {
								for(int k = 0; k < values.getLength(); k++) {
									Node value = values.item(k);
									if ("value".equals(value.getNodeName())) {
										NamedNodeMap attributes = value.getAttributes();
										String sprice = value.getFirstChild().getNodeValue();
										// Unparsable price text throws here, and the per-child
										// catch then skips the rest of this price element.
										float price = Float.valueOf(sprice);
										// Zero or negative prices are skipped. A value in the
										// default locale's currency is taken but the loop goes on,
										// while a EUR value is taken and ends it. So within one
										// values element a positive EUR value always wins: with
										// USD 10 then EUR 9 under a US default locale, the item
										// ends with 9 EUR.
										if (price > 0) {
											String currency = attributes.getNamedItem("currency").getNodeValue();
											if (localCurrency.getCurrencyCode().equals(currency)) {
												item.setCurrency(localCurrency);
												item.setPrice(price);
											} else if ("EUR".equals(currency)) {
												item.setCurrency(Currency.getInstance("EUR"));
												item.setPrice(price);
												break;
											}
										}
									}
								}
							}
						} else if ("description".equals(priceNodeName)) {
							item.setPriceDescription(priceNode.getFirstChild().getNodeValue());
						}
					}
				} else if ("categories".equals(nodeName)) {
					try {
						NodeList tagsNodes = node.getChildNodes();
						if (tagsNodes != null) {
							// The tag list is set even when it ends up empty; a category element
							// with no text is logged and left out.
							ArrayList<String> tags = new ArrayList<String>(tagsNodes.getLength());
							for(int k = 0; k < tagsNodes.getLength(); k++) {
								try {
									Node value = tagsNodes.item(k);
									if ("category".equals(value.getNodeName())) {
										String tag = value.getFirstChild().getNodeValue();
										tags.add(tag);
									}
								} catch (Exception ex) {
									SGLog.error("", ex);
								}
							}
							item.setTags(tags);
						}
					} catch (Exception ex) {
						SGLog.error("", ex);
					}
				} else if ("url".equals(nodeName)) {
					String url = node.getFirstChild().getNodeValue();
					item.setBookingAction(new URLBookingAction(url));
				} else if ("approximate_duration".equals(nodeName)) { 
					try {
						NodeList durNodes = node.getChildNodes();
						if (durNodes != null) {
							int duration = 0;
							int multiplier = 1;
							for(int k = 0; k < durNodes.getLength(); k++) {
								Node value = durNodes.item(k);
								if ("value".equals(value.getNodeName())) {
									duration = Integer.valueOf(value.getFirstChild().getNodeValue());
								} else if ("unit".equals(value.getNodeName())) {
									String unit = value.getFirstChild().getNodeValue();
									if ("hour".equals(unit)) {
										multiplier = 60;
									} else if ("day".equals(unit)) {
										multiplier = 60 * 24;
									}
								}
								// Runs after every child, so the last call sees both the value and
								// the unit whatever their order. Value 3 with unit hour gives 180,
								// value 2 with unit day gives 2880, and any other unit leaves the
								// value as minutes.
								item.setDurationMinutes(duration*multiplier);
							}
						}
					} catch (Exception ex) {
						SGLog.error("", ex);
					}
				}
			} catch(Exception e) {
				SGLog.error("Error parsing guide products: ", e);
			}
		}
		return item;
	}
}

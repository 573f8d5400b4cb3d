/*
 * Stand-in for the GetYourGuide XML API and its image host, which can't be had here: served by
 * the content server stand-in under /gyg/, from its own small data: one destination (the
 * unlocode of the sample areas) with three guided tours, image formats, and plain placeholder
 * pictures. ContentServer.start() points the app's settings sg.gyg.base and sg.gyg.images at it.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Answers every request with status 200: paths starting with gyg/tour_img.php get the same 160 by
 * 90 PNG whatever the query, and all other paths get XML chosen by the q parameter, built from the
 * fixed tours table, with an empty error element for unknown queries or another destination_id.
 */
final class GuidesStandIn {

	static final String DESTINATION_ID = "17";
	private static final String[][] TOURS = {
			{ "501", "Old Town by night", "A walk through the lanes after dark", "4.5", "25.00", "2" },
			{ "502", "Harbour boat trip", "The docks seen from the water", "4.0", "18.50", "1" },
			{ "503", "Bike tour of the villages", "A day on two wheels", "3.5", "40.00", "6" } };

	private final String base;

	GuidesStandIn(String base) {
		this.base = base;
	}

	void handle(HttpExchange exchange, String path, Map<String, String> q) throws IOException {
		if (path.startsWith("gyg/tour_img.php")) {
			send(exchange, "image/png", ContentServer.png(160, 90, 0xFF3F7F3F));
			return;
		}
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		final String query = q.get("q");
		if ("destination_list".equals(query)) {
			xml.append("<destinations><destination id=\"").append(DESTINATION_ID)
					.append("\"><alias type=\"unlocode\">DEBER</alias></destination></destinations>");
		} else if ("image_format_list".equals(query)) {
			xml.append("<image_formats><image_format id=\"1\"><width>160</width><height>90</height></image_format>")
					.append("<image_format id=\"2\"><width>640</width><height>360</height></image_format></image_formats>");
		} else if ("product_list".equals(query) && DESTINATION_ID.equals(q.get("destination_id"))) {
			final int max = q.containsKey("max_results") ? Integer.parseInt(q.get("max_results")) : TOURS.length;
			xml.append("<products>");
			for (int i = 0; i < Math.min(max, TOURS.length); i++) {
				final String[] t = TOURS[i];
				xml.append("<product id=\"").append(t[0]).append("\" language=\"").append(q.get("language")).append("\">")
						.append("<title>").append(t[1]).append("</title><abstract>").append(t[2]).append("</abstract>")
						.append("<rating>").append(t[3]).append("</rating>")
						.append("<price><values><value currency=\"EUR\">").append(t[4]).append("</value></values>")
						.append("<description>per person</description></price>")
						.append("<url>").append(base).append("gyg/book/").append(t[0]).append("</url>")
						.append("<approximate_duration><value>").append(t[5]).append("</value><unit>hour</unit></approximate_duration>")
						.append("</product>");
			}
			xml.append("</products>");
		} else {
			xml.append("<error/>");
		}
		send(exchange, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		exchange.close();
	}
}

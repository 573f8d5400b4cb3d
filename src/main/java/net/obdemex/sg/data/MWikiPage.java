/*
 * Data holder for one wiki page in one language: its numeric id, its name, and the page body as
 * HTML, set and read through plain accessors with no checks.
 */
package net.obdemex.sg.data;

/** An HTML page of the content's wiki. */
public class MWikiPage {

	int id;
	String name;
	String lang;
	String html;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}

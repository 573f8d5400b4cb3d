/*
 * Plain holder filled through setters, with no getters; the fields are package-private, so other
 * classes in net.obdemex.sg.data read them directly. The setters keep the given list, map and
 * dates as they are, so later changes made through those references show here.
 */
package net.obdemex.sg.data;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A licence as the server describes it: the areas and tours it allows, and for how long. */
public class License {

	int id;
	String checksum;
	List<String> langs;
	Map<Integer, Collection<Integer>> allowedSubtree;
	String description;
	/**
	 * A plain long, so it is 0 until setAllowedAmountOfTime is called.
	 */
	long allowedAmountOfTime;
	Date startDate;
	Date expireDate;

	public void setId(int id) {
		this.id = id;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public void setLangs(List<String> langs) {
		this.langs = langs;
	}

	public void setAllowedSubtree(Map<Integer, Collection<Integer>> allowedSubtree) {
		this.allowedSubtree = allowedSubtree;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAllowedAmountOfTime(long allowedAmountOfTime) {
		this.allowedAmountOfTime = allowedAmountOfTime;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}
}

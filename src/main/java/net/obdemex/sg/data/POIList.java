/*
 * Holds one tile's POI ids together with parallel lists: the priority and preferences of
 * pois.get(i) are at index i of priorities and preferenses. The three lists must therefore keep
 * the same length and order.
 */
package net.obdemex.sg.data;

import java.util.List;

import net.obdemex.sg.geom.TileKey;

/**
 * The POIs of one tile of a tour, with each POI's priority and preferences at the same index.
 */
public class POIList {

	/**
	 * Public as well as behind its accessors, so it can be set either way.
	 */
	public TileKey key;
	int containerId;
	List<Integer> pois;
	List<Integer> priorities;
	List<Integer> preferenses;

	public TileKey getKey() {
		return key;
	}

	public void setKey(TileKey key) {
		this.key = key;
	}

	public int getContainerId() {
		return containerId;
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
	}

	public List<Integer> getPois() {
		return pois;
	}

	public void setPois(List<Integer> pois) {
		this.pois = pois;
	}

	public List<Integer> getPriorities() {
		return priorities;
	}

	public void setPriorities(List<Integer> priorities) {
		this.priorities = priorities;
	}

	public List<Integer> getPreferenses() {
		return preferenses;
	}

	public void setPreferenses(List<Integer> preferenses) {
		this.preferenses = preferenses;
	}
}

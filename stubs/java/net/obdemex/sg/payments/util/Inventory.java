package net.obdemex.sg.payments.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the billing stand-in (IabHelper). The products' details and the purchases, by SKU. Its
 * maps have getters and setters so that it keeps its contents when stored as JSON.
 */
public class Inventory {

	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public Map<String, SkuDetails> getSkuMap() {
		return skuMap;
	}

	public void setSkuMap(Map<String, SkuDetails> skuMap) {
		this.skuMap = skuMap;
	}

	public Map<String, Purchase> getPurchaseMap() {
		return purchaseMap;
	}

	public void setPurchaseMap(Map<String, Purchase> purchaseMap) {
		this.purchaseMap = purchaseMap;
	}

	public void addDummySkuDetails(String sku) {
		skuMap.put(sku, new DummySkuDetails(sku));
	}

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchaseMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}

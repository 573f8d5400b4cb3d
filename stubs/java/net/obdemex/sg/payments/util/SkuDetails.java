package net.obdemex.sg.payments.util;

/**
 * Part of the billing stand-in (IabHelper). What the store tells of one product: its SKU and its
 * price.
 */
public class SkuDetails {

	String mSku;
	String mPrice;

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}

	public String getPrice() {
		return mPrice;
	}

	public void setPrice(String price) {
		mPrice = price;
	}
}

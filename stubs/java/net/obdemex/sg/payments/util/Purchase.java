package net.obdemex.sg.payments.util;

/** Part of the billing stand-in (IabHelper). A purchase of one product. */
public class Purchase {

	String mSku;

	public String getSku() {
		return mSku;
	}

	public void setSku(String sku) {
		mSku = sku;
	}
}

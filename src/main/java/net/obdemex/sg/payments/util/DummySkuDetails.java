package net.obdemex.sg.payments.util;

/*
 * Placeholder SKU details that carry only the SKU id
 */
public class DummySkuDetails extends SkuDetails{

	/**
	 * Only mSku is set here; this constructor assigns no other field.
	 */
	public DummySkuDetails(String sku){
		super();
		mSku = sku;
	}

}

/*
 * Robolectric tests of paid areas in the catalogue: an unpaid card's price and buy flow, a trial
 * start, and keeping the payments inventory in stored app state. The catalogue tests open the
 * catalogue through CatalogueTest, find a card by area name, click its buttons and wait for
 * dialogs or tour state. The last test builds inventories with IabHelper and round-trips them
 * through PersistedAppState.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.PersistedAppState;
import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.payments.util.IabHelper;
import net.obdemex.sg.payments.util.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The store stand-in answers unpaid; the Harbour (area 2) stays unpaid in every test. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Returns the first card whose container has this name, or fails the test when none does.
	 */
	static ContainerView card(DigestActivity catalogue, String name) {
		for (ContainerView card : CatalogueTest.cards(catalogue)) {
			if (card.getContainer().getName().equals(name)) {
				return card;
			}
		}
		throw new AssertionError("no card " + name);
	}

	@Test
	public void unpaidAreaShowsItsPriceAndBuyEndsUnpaid() {
		final DigestActivity catalogue = CatalogueTest.openCatalogue("en");
		final ContainerView card = card(catalogue, "Docks");
		// An unpaid card shows its purchase section and hides the start section.
		assertEquals(View.VISIBLE, card.findViewById(R.id.purchaseSection).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.startSection).getVisibility());
		assertEquals("$2.99", ((android.widget.TextView) card.findViewById(R.id.containerPrice)).getText().toString());

		card.findViewById(R.id.buyButton).performClick();
		// The buy flow ends in a SweetAlertDialog; the error type is how it reports that nothing
		// was bought.
		TestApp.waitFor("the purchase's answer", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
		assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());
		final Inventory inventory = TestApp.service().getAppState().getPaymentsData();
		// The price details of area 2 were fetched and kept, though no purchase was recorded.
		assertTrue(inventory.hasDetails("2"));
		assertFalse(inventory.hasPurchase("2"));
	}

	@Test
	public void tryingAnUnpaidTourStartsATrial() {
		final DigestActivity catalogue = CatalogueTest.openCatalogue("en");
		final View tryButton = card(catalogue, "Docks").findViewById(R.id.trialButton);
		assertTrue(tryButton.isShown());
		tryButton.performClick();
		final MainLogicThread mlt = TestApp.service().getMLT();
		// Waits until no warning is left to agree to and the main logic thread reports it has
		// started; the private trial flag then shows the tour runs as a trial.
		TestApp.waitFor("the tour to start", () -> !DownloadTest.agreeToWarning() && mlt.getMLTState() == MainLogicThread.STATE_STARTED);
		assertTrue((Boolean) ReflectionHelpers.getField(mlt, "trial"));
	}

	@Test
	public void inventoryKeepsDetailsAndPurchasesWhenStored() {
		// Queries area 2 with details only, before any purchase is recorded.
		final Inventory bought = new IabHelper(RuntimeEnvironment.getApplication()).queryInventory(true, java.util.Arrays.asList("2"));
		// After this, querying area 99 yields an inventory that holds a purchase.
		IabHelper.recordPurchase("99");
		final Inventory withPurchase = new IabHelper(RuntimeEnvironment.getApplication()).queryInventory(true, java.util.Arrays.asList("99"));
		// A fresh PersistedAppState for each write and read makes the inventory pass through
		// storage rather than stay in one object.
		new PersistedAppState(RuntimeEnvironment.getApplication()).setPaymentsData(bought);
		Inventory read = new PersistedAppState(RuntimeEnvironment.getApplication()).getPaymentsData();
		assertTrue(read.hasDetails("2"));
		assertFalse(read.hasPurchase("2"));
		assertEquals("$2.99", read.getSkuDetails("2").getPrice());
		new PersistedAppState(RuntimeEnvironment.getApplication()).setPaymentsData(withPurchase);
		read = new PersistedAppState(RuntimeEnvironment.getApplication()).getPaymentsData();
		assertTrue(read.hasPurchase("99"));
	}
}

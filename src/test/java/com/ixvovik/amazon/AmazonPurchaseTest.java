/*
 * Drives the in-app purchase bridge eAmazonPurchase against PurchasingManager and reads the
 * callbacks it sends to the engine log. Each test starts from a reset manager and an initialized
 * bridge. Only lines logged after the mark taken in @Before are compared, so launch output is
 * ignored. Items must be added or allowed on the manager before a request for them can succeed.
 * Responses arrive asynchronously, so tests wait with Game.await or Game.until.
 */
package com.ixvovik.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ixvovik.android.Game;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest
{
	/**
	 * Count of engine lines present after setup, so since(mark) yields only what the test itself
	 * caused.
	 */
	int mark;
	
	@Before
	public void start () throws Exception
	{
		Game.start();
		// The manager keeps its items and allowed purchases across tests, so it is cleared before
		// each one.
		PurchasingManager.reset();
		eAmazonPurchase.Initialize();
		mark = Game.lines().size();
	}
	
	@After
	public void quit () { Game.quit(); }
	
	@Test
	public void itemDataAsksForTheFirstCountSkusAndGivesEachKnownItemThenTheResponse () throws Exception
	{
		PurchasingManager.addItem ( "coins", "$0.99" );
		PurchasingManager.addItem ( "gems", "$1.99" );
		// Only the first 2 skus are asked for. "coins" is known and gives its info line, "unknown"
		// was never added and gives nothing, and "gems" lies past the count, so it is absent even
		// though it exists.
		eAmazonPurchase.InitDataItemRequest ( new String[] { "coins", "unknown", "gems" }, 2 );
		// The response line comes last, after the info line of each known item.
		Game.await ( "MyPurchasingObserver.ItemDataResponseCb(ItemDataResponse [coins])" );
		assertEquals ( List.of ( "MyPurchasingObserver.PurchaseItemInfoCb(coins, $0.99)", "MyPurchasingObserver.ItemDataResponseCb(ItemDataResponse [coins])" ),
			Game.since ( mark ) );
	}
	
	@Test
	public void anUnpaidPurchaseGivesZeroAndABoughtOneItsReceipt () throws Exception
	{
		// "gems" was never allowed, so the response carries 0 and three nulls.
		eAmazonPurchase.StartPurchaseRequest ( "gems" );
		Game.await ( "MyPurchasingObserver.PurchaseResponseCb(0, null, null, null)" );
		PurchasingManager.allowPurchase ( "coins" );
		eAmazonPurchase.StartPurchaseRequest ( "coins" );
		// Waits for exactly two lines since the mark: the refused response and the bought one.
		Game.until ( () -> Game.since ( mark ).size() == 2, "the bought purchase" );
		String bought = Game.since ( mark ).get ( 1 );
		// The receipt changes every run, so it is matched as 36 hex digits and dashes, the UUID
		// text form; the user is sandbox-user.
		assertTrue ( bought, bought.matches ( "MyPurchasingObserver\\.PurchaseResponseCb\\(1, coins, [-0-9a-f]{36}, sandbox-user\\)" ) );
	}
	
	@Test
	public void restoreGivesEachReceiptOrMinusThree () throws Exception
	{
		// With nothing bought, restore answers -3 and null.
		eAmazonPurchase.RestorePurchases();
		Game.await ( "MyPurchasingObserver.PurchaseRestoreResponseCb(-3, null)" );
		PurchasingManager.allowPurchase ( "coins" );
		eAmazonPurchase.StartPurchaseRequest ( "coins" );
		eAmazonPurchase.RestorePurchases();
		// After coins is bought, restore reports it with code 2.
		Game.await ( "MyPurchasingObserver.PurchaseRestoreResponseCb(2, coins)" );
	}
}

/*
 * Drives eGoogleStore, the engine's bridge to in-app billing, against a LocalBillingService bound
 * where the store's billing service would be. @Before creates that service for the launched game
 * and makes binding to the vending component connect to it. connect() then initializes the store
 * and waits until the binding and the store's background work are done. Store work runs on
 * AsyncTask's serial executor and engine callbacks come through the main looper, so tests use
 * backgroundDone() and Game.await before checking results. owned() reads what the billing service
 * still holds, which shows whether the store consumed a purchase.
 */
package com.ixvovik.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.LocalBillingService;
import com.ixvovik.android.Game;
import com.ixvovik.android.eMainActivity;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreTest
{
	eMainActivity game;
	LocalBillingService billing;
	
	@Before
	public void start () throws Exception
	{
		game = Game.start().get();
		billing = new LocalBillingService ( game );
		// bindService for this component name is answered with the local billing service.
		shadowOf ( game.getApplication() ).setComponentNameAndServiceForBindService ( new ComponentName ( "com.android.vending", "InAppBillingService" ), billing );
	}
	
	@After
	public void quit () { Game.quit(); }
	
	/** Initializes the store, lets the billing service connect and waits for the store's work on it. */
	void connect () throws InterruptedException
	{
		eGoogleStore.Initialize ( null, false );
		// Idling the main looper delivers the service connection to the store.
		shadowOf ( Looper.getMainLooper() ).idle();
		backgroundDone();
	}
	
	static void backgroundDone () throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch ( 1 );
		// The serial executor runs one task at a time in order, so this latch opens only after
		// every task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute ( done::countDown );
		done.await();
	}
	
	List<String> owned ()
	{
		// Uses billing API version 3, type "inapp" and no continuation token; the list holds the
		// data of each purchase still owned.
		return billing.getPurchases ( 3, game.getPackageName(), "inapp", null ).getStringArrayList ( "INAPP_PURCHASE_ITEM_LIST" );
	}
	
	@Test
	public void initializeBindsAndConsumesTheOwnedPurchases () throws Exception
	{
		billing.grant ( "coins" );
		connect();
		// One bound connection shows that Initialize bound the service, and the empty owned list
		// shows the granted coins were consumed on connecting.
		assertEquals ( 1, shadowOf ( game.getApplication() ).getBoundServiceConnections().size() );
		assertEquals ( List.of(), owned() );
	}
	
	@Test
	public void itemDataGivesEachKnownProductAfterTheResponse () throws Exception
	{
		billing.addProduct ( "coins", "$0.99" );
		billing.addProduct ( "gems", "$1.99" );
		connect();
		int mark = Game.lines().size();
		// Returns 1 once the request is sent; the count 3 covers all three skus.
		assertEquals ( 1, eGoogleStore.ItemDataRequest ( new String[] { "coins", "unknown", "gems" }, 3 ) );
		Game.await ( "eGoogleStore.PurchaseItemInfoCb(gems, $1.99)" );
		// ItemDataResponseCb(null) comes first, then one info line for each known product in
		// request order; "unknown" gives none.
		assertEquals ( List.of ( "eGoogleStore.ItemDataResponseCb(null)", "eGoogleStore.PurchaseItemInfoCb(coins, $0.99)",
			"eGoogleStore.PurchaseItemInfoCb(gems, $1.99)" ), Game.since ( mark ) );
	}
	
	@Test
	public void requestsBeforeTheServiceIsBoundAnswerNothingOrNoPurchases () throws Exception
	{
		// Neither connect nor a looper idle runs here, so the service is not connected yet.
		eGoogleStore.Initialize ( null, false );
		// Without a service both requests return 0, and restore answers -3.
		assertEquals ( 0, eGoogleStore.ItemDataRequest ( new String[] { "coins" }, 1 ) );
		assertEquals ( 0, eGoogleStore.StartPurchaseRequest ( "coins" ) );
		eGoogleStore.RestorePurchases();
		Game.await ( "eGoogleStore.PurchaseRestoreResponseCb(-3, null)" );
	}
	
	@Test
	public void anAllowedPurchaseGivesItsDataAndSignature () throws Exception
	{
		billing.allowPurchase ( "coins" );
		connect();
		// The buy intent is produced in the background, so backgroundDone waits for it before it
		// is read.
		assertEquals ( 1, eGoogleStore.StartPurchaseRequest ( "coins" ) );
		backgroundDone();
		ShadowActivity.IntentForResult buy = shadowOf ( game ).getNextStartedActivityForResult();
		String data = buy.intent.getStringExtra ( "INAPP_PURCHASE_DATA" );
		// Sends the purchase data from the buy intent back with a signature, as the store's
		// activity would.
		shadowOf ( game ).receiveResult ( buy.intent, Activity.RESULT_OK,
			new Intent().putExtra ( "INAPP_PURCHASE_DATA", data ).putExtra ( "INAPP_DATA_SIGNATURE", "c2lnbmVk" ) );
		// The engine receives 1, the sku, the purchase data and the signature unchanged.
		Game.await ( "eGoogleStore.PurchaseResponseCb(1, coins, " + data + ", c2lnbmVk)" );
		// After the response the purchase is consumed in the background, leaving nothing owned.
		backgroundDone();
		assertEquals ( List.of(), owned() );
	}
	
	@Test
	public void anUnpaidPurchaseIsRefusedAndACanceledOneGivesMinusOne () throws Exception
	{
		connect();
		eGoogleStore.StartPurchaseRequest ( "gems" );
		// "gems" was never allowed, so the store refuses with 0 and names the sku.
		Game.await ( "eGoogleStore.PurchaseResponseCb(0, gems, null, null)" );
		// A canceled result for request code 1100 gives -1 and no data.
		shadowOf ( game ).callOnActivityResult ( 1100, Activity.RESULT_CANCELED, new Intent() );
		Game.await ( "eGoogleStore.PurchaseResponseCb(-1, null, null, null)" );
	}
	
	@Test
	public void restoreGivesEachOwnedSkuOrMinusThree () throws Exception
	{
		connect();
		int mark = Game.lines().size();
		eGoogleStore.RestorePurchases();
		// With nothing owned, restore answers -3 with null.
		Game.await ( "eGoogleStore.PurchaseRestoreResponseCb(-3, null)" );
		billing.grant ( "coins" );
		billing.grant ( "gems" );
		eGoogleStore.RestorePurchases();
		// Each owned sku gets its own callback with code 2, coins before gems.
		Game.await ( "eGoogleStore.PurchaseRestoreResponseCb(2, gems)" );
		assertEquals ( List.of ( "eGoogleStore.PurchaseRestoreResponseCb(-3, null)", "eGoogleStore.PurchaseRestoreResponseCb(2, coins)",
			"eGoogleStore.PurchaseRestoreResponseCb(2, gems)" ), Game.since ( mark ) );
	}
	
	@Test
	public void destroyUnbinds () throws Exception
	{
		connect();
		// Destroy unbinds the single connection that connect made.
		eGoogleStore.Destroy();
		Application app = game.getApplication();
		assertTrue ( shadowOf ( app ).getBoundServiceConnections().isEmpty() );
		assertEquals ( 1, shadowOf ( app ).getUnboundServiceConnections().size() );
	}
}

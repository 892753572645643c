/*
 * Connects native code to the Google Play in-app billing service (API version 3). Initialize
 * registers a lifecycle attachment and binds the service. On connection the binder is stored in
 * the instance and in a static field, and owned consumables are consumed. Static entry points
 * forward product, purchase and restore requests to the single instance, which makes each blocking
 * service call on an AsyncTask. Results always return through native callbacks posted to the GL
 * surface view's queue. A finished purchase arrives through the attachment's onActivityResult.
 */
package com.ixvovik.google;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ixvovik.android.eMainActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class eGoogleStore
{
	// Attachement management class ////////////////////////////////////////////
	
	public static class Attachement implements eMainActivity.Attachement
	{
		/////////////////////////////////////////////////////////////
		// eMainActivity.Attachement
		
		@Override public void onCreate( android.os.Bundle savedInstanceState )
		{
		}

		@Override public void onStart()
		{
		}

		@Override public void onResume()
		{
		}

		@Override public void onPause()
		{
		}

		@Override public void onStop()
		{
		}

		@SuppressWarnings("deprecation")
		@Override public void onDestroy()
		{
			// Only the static reference is dropped here; unbinding the service happens in Destroy,
			// not in this callback.
			eGoogleStore.s_attachement = null;
		}

		@Override public void onSaveInstanceState(android.os.Bundle outState) 
		{
		}
		
		@Override public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) 
		{
			// Other request codes belong to other attachments and are ignored here.
			if( PURCHASE_ACTION_CODE == requestCode ){
				String purchaseData	= data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature= data.getStringExtra("INAPP_DATA_SIGNATURE");
			
				// Any result other than RESULT_OK, including a user cancel, is reported as -1 with
				// no item.
				if (resultCode == android.app.Activity.RESULT_OK)
			   	{
					// Consume right away unless consumption is deferred until the receipt is validated.
					try {
						// When consumption is deferred, the item stays owned until
						// ConsumeConsumablesPurchases runs again, for example on the next service
						// connection.
						if(!s_consumePurchaseAfterValidateReceipt) {
							// Consumption runs on its own AsyncTask, so the response below does
							// not wait for it.
							ConsumeConsumablesPurchases();
						}

						JSONObject jo = new JSONObject(purchaseData);
						String itemId = jo.getString("productId");
						// Result 1 is success; the raw purchase JSON goes in the purchaseRequestId
						// slot and the signature in the last slot.
						SendPurchaseResponse(1, itemId, purchaseData, dataSignature );
						
					} catch (JSONException e) {
						// Malformed purchase JSON or a missing productId is reported the same way
						// as a failed purchase.
						SendPurchaseResponse(-1, null, null, null );
					}
			   	}
				else{
					SendPurchaseResponse(-1, null, null, null );
				}
			}
		}
	};
	
	/**
	 * Null until Initialize and after Destroy; every static entry point checks it before
	 * forwarding.
	 */
	private static eGoogleStore			s_instance							= null;
	private static Attachement			s_attachement						= null;
	private static boolean 				s_consumePurchaseAfterValidateReceipt	= false;

	/**
	 * Must match between startIntentSenderForResult and onActivityResult, or the purchase result
	 * is never reported.
	 */
	private static int PURCHASE_ACTION_CODE		= 1100;
	

	/////////////////////////////////////////////////////////
	// External interface
	
	public native static void PurchaseResponseCb	(int result, String itemId, String purchaseRequestId, String signature);
	/**
	 * Called once with null before any item info, and alone with null when the query throws.
	 */
	public native static void ItemDataResponseCb	(String response);
	/**
	 * Called once for each item entry that parses, with the price string as the store returns it.
	 */
	public native static void PurchaseItemInfoCb	(String itemId, String price);
	/**
	 * Result 2 for each owned item; -3 when nothing was reported.
	 */
	public native static void PurchaseRestoreResponseCb	(int result, String itemId);

	/**
	 * listSize must be at most list.length, because the background loop indexes up to listSize -
	 * 1. Returns 1 only when the query was queued, not when it succeeded.
	 */
	public static byte ItemDataRequest(String[] list, int listSize) {
		boolean answer = false;
		if(s_instance != null) {
			answer = s_instance.RequestProductList( list, listSize);
		}
		return (byte)(answer ? 1 : 0);
	};

	/**
	 * 1 means the purchase flow was queued; the outcome arrives later through PurchaseResponseCb.
	 */
	public static byte StartPurchaseRequest(String product) {
		boolean answer = false;
		
		if(s_instance != null) {
			answer = s_instance.StartPurchase( product );	
		}
		return (byte)(answer ? 1 : 0);
	};

	public static void RestorePurchases() {
		// Reports -3 at once when there is no instance or no connection, so the caller always gets
		// a callback.
		if(s_instance == null || !s_instance.RestorePurchases(null)) {
			SendRestorePurchaseResponse(-3, null);
		}
	}

	/**
	 * Can be called from any thread, including AsyncTask workers; queueEvent moves the native call
	 * onto the GL thread.
	 */
	private static void SendPurchaseResponse(final int errorCode, final String sku, 
		final String receiptToken, final String userId ) {
		eMainActivity.s_glSurfaceView.queueEvent(new Runnable(){
						public void run() {
							PurchaseResponseCb( errorCode, sku, receiptToken, userId);
						}
					});
	}

	private static void SendRestorePurchaseResponse( final int errorCode, final String sku ) {
		eMainActivity.s_glSurfaceView.queueEvent(new Runnable(){
						public void run() {
							PurchaseRestoreResponseCb( errorCode, sku);
						}
					});
	}
	
	/**
	 * Static copy of the binder so the static consume method can reach the service without an
	 * instance.
	 */
	static IInAppBillingService g_sharedService		= null;
	
	/**
	 * Fetches the first page of owned inapp purchases (null continuation token) and consumes each
	 * by its purchaseToken. Errors are swallowed and no callback is sent.
	 */
	public static void ConsumeConsumablesPurchases() {
		final String packageName = eMainActivity.s_activity.getApplicationContext().getPackageName();
		new android.os.AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				IInAppBillingService serv = g_sharedService;
				try{
					if(serv != null ){
						
						Bundle ownedItems = g_sharedService.getPurchases(3, packageName,
								"inapp", null);
						int response = ownedItems.getInt("RESPONSE_CODE");
					    if (response == 0) {
					    	ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					    	for(String jo : purchaseDataList){
					    		JSONObject jupdate =new JSONObject(jo);
					    		String token = jupdate.getString("purchaseToken");
					    		// getString throws rather than returning null when the key is
					    		// missing, so the outer catch then ends the whole loop.
					    		if(token != null){
					    			try {
					    				g_sharedService.consumePurchase(3, packageName, token);
									} catch (Exception e) {
									}
					    		}	
					    	}
					    }
					}
				}
				catch(Exception e){	
				}
				
				return null;
			}
			
		 }.execute();
	}
	
	public static void Initialize(android.os.Bundle savedInstanceState, boolean bConsumePurchaseAfterValidateReceipt ) {
		s_consumePurchaseAfterValidateReceipt = bConsumePurchaseAfterValidateReceipt;
		// Removing the previous attachment before adding a new one keeps repeated Initialize calls
		// from registering duplicate hooks.
		eMainActivity.RemoveAttachement( s_attachement );
		eMainActivity.AddAttachement( s_attachement = new Attachement() );
		s_instance							= new eGoogleStore();
		s_instance.onCreate(savedInstanceState);
	}
	
	public static void Destroy(){
		if( s_instance != null ){
			s_instance.onDestroy();
			s_instance = null;
		}
	}
	
	////////////////////////////////////////////////////
	//  Setup
	
	public void onCreate(android.os.Bundle savedInstanceState) {
		// The explicit package is needed because newer Android versions reject implicit intents
		// for binding services.
		eMainActivity.s_activity.bindService(
			new android.content.Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
            mServiceConn, android.content.Context.BIND_AUTO_CREATE);
		
	}
	
	ServiceConnection mServiceConn = new ServiceConnection() {
       @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
           g_sharedService = mService;
           // Each new connection consumes purchases left owned by an earlier session.
           ConsumeConsumablesPurchases();
       }
       
       @Override
       public void onServiceDisconnected(ComponentName name) {
           // After a disconnect, requests return false until the service reconnects.
           mService = null;
           g_sharedService = null;
       }
	};
		
	public void onDestroy() 
	{
		if (mServiceConn != null) {
			eMainActivity.s_activity.unbindService(mServiceConn);
        }
	}
	
	////////////////////////////////////////////////////
	// Requests and Callbacks

	public boolean     RequestProductList(String[] identifiers, int listSize) 
	{
		if( mService != null ){
			// Captured in a final local so the worker keeps using this binder even if the field is
			// cleared meanwhile.
			final IInAppBillingService service = mService;
			new android.os.AsyncTask<Object,Object,Object>() {
				@Override
				protected Object doInBackground(Object... params) 
				{
		           ArrayList<String> skuList = new  ArrayList<String>();
		           
		           
		           // For example, list {"a","b"} with listSize 2 builds ITEM_ID_LIST [a, b].
		           for( int i = 0; i < listSize; i++){		        	   
		        	   skuList.add( identifiers[i] );
		           }
		           
		        	   
		           Bundle querySkus = new Bundle();
		           querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		           try{
		        	   // getSkuDetails is a blocking binder call, which is why it runs off the
		        	   // calling thread.
		        	   final Bundle	skuDetails = service.getSkuDetails(3, eMainActivity.s_activity.getApplicationContext().getPackageName(), "inapp", querySkus);
		        	   // The response Bundle is parsed on the GL thread, so the native callbacks
		        	   // come in order there.
		        	   eMainActivity.s_glSurfaceView.queueEvent( new Runnable() {
	                        public void run() {
	                        	// The null call marks the start of a new result set before any
	                        	// item callbacks.
	                        	ItemDataResponseCb(null);
	                        	int responseCode = skuDetails.getInt("RESPONSE_CODE");
	                        	if (responseCode == 0) {
	                                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
	                                for (String thisResponse : responseList) {
	                                    JSONObject object = null;
										// A bad entry is skipped on its own; the remaining entries
										// are still reported.
										try {
											object = new JSONObject(thisResponse);
										
		                                    String sku = object.getString("productId");
		                                    String price = object.getString("price");
		                                    PurchaseItemInfoCb( sku, price );
										} catch (JSONException e) {
										}
	                                }
	                            }
	                        }
		        	   });
		           }
		           catch(RemoteException e ){
		        	   eMainActivity.s_glSurfaceView.queueEvent( new Runnable() {
	                        public void run() {
	                        	ItemDataResponseCb(null);
	                        }
		        	   });
		           }
		           
					return null;
				}
			}.execute( new Object() );
			return true;
		}
		
		return false;
	}
	

	boolean			StartPurchase(final String identifier) 
	{
		if(mService != null){
			final IInAppBillingService service = mService; 
			new android.os.AsyncTask<Object,Object,Object>()
			{
				@SuppressWarnings("deprecation")
				@Override
				protected Object doInBackground(Object... params) 
				{
					// Start purchase flow
			        Bundle buyIntentBundle;
					try {
						// The null argument is the developer payload, so none is attached to the
						// purchase.
						buyIntentBundle = service.getBuyIntent(3, eMainActivity.s_activity.getApplicationContext().getPackageName(), identifier, "inapp", null);
					
						 PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						 try {
							 // Launched from the worker thread; the request code ties the result
							 // to onActivityResult.
							 eMainActivity.s_activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
									 PURCHASE_ACTION_CODE, new android.content.Intent(), 
									 0, 0, 0);
						 } catch (IntentSender.SendIntentException e) {
							 // Every launch failure reports 0 with the identifier, unlike -1,
							 // which means a cancelled or failed flow.
							 SendPurchaseResponse(0,identifier,null,null);
						 } catch (Exception e) {
							 SendPurchaseResponse(0,identifier,null,null);
						}
				
					} catch (RemoteException e1) {
						 SendPurchaseResponse(0,identifier,null,null);
					} catch (Exception e) {
						 SendPurchaseResponse(0,identifier,null,null);
					}
					
					
					return null;
				}
			}.execute(new Object());
			return true;
		}
		return false;
	}
	
	
	/**
	 * The token is passed to getPurchases for paging; the static RestorePurchases passes null,
	 * which requests the first page.
	 */
	public boolean RestorePurchases( String continuation_token ) 
	{
		if(mService != null){
			final String token = continuation_token;
			final IInAppBillingService service = mService; 
			new android.os.AsyncTask<Object,Object,Object>()
			{
				@Override
				protected Object doInBackground(Object... params) 
				{
					
					// Tracks whether any item was reported, so that an empty list or a failure
					// produces exactly one -3.
					boolean response_sent = false;	
					
					// Query owned purchases
					Bundle ownedItems;
					try {
						ownedItems = service.getPurchases(3, eMainActivity.s_activity.getApplicationContext().getPackageName(),
								"inapp", token);
						
			          int response = ownedItems.getInt("RESPONSE_CODE");
			          if (response == 0) {
			            ArrayList<String> ownedSkus =
			               ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			            
			            int lsize = ownedSkus.size();
			            
			            for (int i = 0; i < lsize; ++i) {
			                String sku = ownedSkus.get(i);
			                
			                // For example, owned items [x, y] give callbacks (2, x) and (2, y) and
			                // no -3.
			                SendRestorePurchaseResponse( 2, sku );
			                response_sent = true;
			            }
			          }
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					
					if(!response_sent){
						SendRestorePurchaseResponse(-3,null);
					}
					
					return null;
				}
			}.execute(new Object());
			return true;
		}
		return false;
	}
	

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected; request methods return false
	 * while it is null.
	 */
	IInAppBillingService mService=null;
	
}

// Stand-in for Google Play's in-app billing (v3) interface, with only the calls that eGoogleStore makes.
// Stub.asInterface gives the local service that a bind hands on, such as LocalBillingService.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService
{
	Bundle getSkuDetails ( int apiVersion, String packageName, String type, Bundle skusBundle ) throws RemoteException;
	Bundle getBuyIntent ( int apiVersion, String packageName, String sku, String type, String developerPayload ) throws RemoteException;
	Bundle getPurchases ( int apiVersion, String packageName, String type, String continuationToken ) throws RemoteException;
	int consumePurchase ( int apiVersion, String packageName, String purchaseToken ) throws RemoteException;

	public static abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface ( IBinder service )
		{
			// This stub only casts the binder, so a remote one would throw here, unlike the
			// AIDL-generated stub, which wraps it in a proxy.
			return (IInAppBillingService) service;
		}
	}
}

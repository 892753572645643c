/*
 * Relays results from the Amazon in-app purchasing SDK to native code. Each callback reads what it
 * needs from the response, copies it into final locals, and queues a Runnable on
 * eMainActivity.s_glSurfaceView that calls one of the native methods declared at the end. Status
 * is turned into integer codes: 1 or 0 for a purchase, and 2 or -3 for a restore. onSdkAvailable
 * ignores its argument.
 */
package com.ixvovik.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.ixvovik.android.eMainActivity;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class MyPurchasingObserver extends BasePurchasingObserver
{
	public MyPurchasingObserver(Activity act)
	{
		super(act);
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode)
	{
	}

	@Override
	public void onItemDataResponse(ItemDataResponse itemDataResponse)
	{
		Map<String, Item> mp = itemDataResponse.getItemData();
		Iterator<Map.Entry<String, Item>> it = mp.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<String, Item> entry = it.next();
			final String sku = entry.getValue().getSku();
			final String price = entry.getValue().getPrice();

			// One PurchaseItemInfoCb is queued per returned item, before the summary below is
			// queued.
			eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
			{
				public void run()
				{
					PurchaseItemInfoCb(sku, price);
				}
			});
		}
		// The whole response is passed to native code as its toString text, queued after every
		// per-item event.
		final String fresponse = itemDataResponse.toString();
		eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				ItemDataResponseCb(fresponse);
			}
		});
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		// The value is final so the anonymous Runnables can capture it.
		final int ferr;

		PurchaseResponse.PurchaseRequestStatus errorCode = response.getPurchaseRequestStatus();
		if (errorCode == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
		{
			ferr = 1;
		}
		else
		{
			ferr = 0;
		}
		
		Receipt receipt = response.getReceipt();
		// With no receipt, native code still gets the status code, but with null sku, token and
		// user id.
		if (receipt != null)
		{
			final String fSku = receipt.getSku();
			final String fToken = receipt.getPurchaseToken();
			final String fUserId = response.getUserId();
			eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
			{
				public void run()
				{
					PurchaseResponseCb(ferr, fSku, fToken, fUserId);
				}
			});
		}
		else
		{
			eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
			{
				public void run()
				{
					PurchaseResponseCb(ferr, null, null, null);
				}
			});
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		final int ferr;

		PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus errorCode = response.getPurchaseUpdatesRequestStatus();
		if (errorCode == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
		{
			// 2 means a successful restore. -3 means failure, and the code below reuses it for a
			// success that has no receipts.
			ferr = 2;
		}
		else
		{
			ferr = -3;
		}
		
		// Receipts are read inside the queued Runnable, not on the SDK callback thread.
		final PurchaseUpdatesResponse fresponse = response;
		
		eMainActivity.s_glSurfaceView.queueEvent(new Runnable()
		{
			public void run()
			{
				if (2 == ferr)
				{
					Set<Receipt> all = fresponse.getReceipts();
					if (null != all)
					{
						boolean response_sent = false;
						// One callback is sent per receipt, each with code 2. For example, two
						// receipts give two calls, while an empty set gives a single call with -3
						// and a null sku.
						for (Receipt r : all)
						{
							PurchaseRestoreResponseCb(ferr, r.getSku());
							response_sent = true;
						}
						if (!response_sent)
						{
							PurchaseRestoreResponseCb(-3, null);
						}
					}
					else
					{
						PurchaseRestoreResponseCb(-3, null);
					}
				}
				else
				{
					PurchaseRestoreResponseCb(ferr, null);
				}
			}
		});

	}
	
	/**
	 * These are implemented in native code and are only called from the queued Runnables above.
	 */
	public native void ItemDataResponseCb(String value);
	public native void PurchaseItemInfoCb(String sku, String price);
	public native void PurchaseResponseCb(int errorCode, String sku, String token, String userId);
	public native void PurchaseRestoreResponseCb(int errorCode, String sku);
}

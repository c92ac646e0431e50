/*
 * Binds to Play's billing service, then queries owned purchases and product details, runs the
 * purchase screen and consumes purchases. Each purchase's signature is checked against the app's
 * public key before the purchase is handed on. The other calls use the service bound by
 * startSetup, so they need its listener to have reported first. One flag, mAsyncInProgress, lets
 * only one query, consume or purchase run at a time, and any other call gets a busy result. Query
 * and consume run on a new thread and report on the main looper, while a purchase ends when the
 * host activity passes its result to handleActivityResult.
 */
package com.ralsarex.aok.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/** Google Play in-app billing (API 3), one operation at a time. */
public class IabHelper implements ServiceConnection {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Code -1009, given without running anything while another operation holds the in-progress
	 * flag.
	 */
	private static final IabResult BUSY = new IabResult(-1009, "Busy");
	private final Context mContext;
	private final String mPublicKey;
	/**
	 * mAsyncInProgress is set when a query, consume or purchase starts, and flagEndAsync clears it
	 * once that result is delivered.
	 */
	private boolean mDebugLog, mAsyncInProgress;
	private IInAppBillingService mService;
	private OnIabSetupFinishedListener mSetupListener;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Request code of the pending purchase; handleActivityResult ignores results that carry any
	 * other code.
	 */
	private int mRequestCode;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mSetupListener = listener;
		// The answer arrives in onServiceConnected, which reports to the listener, so the listener
		// must be stored before binding.
		mContext.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IInAppBillingService.Stub.asInterface(service);
		try {
			// Asks whether API version 3 supports in-app items; Play's code becomes the result,
			// with 0 meaning supported.
			mSetupListener.onIabSetupFinished(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), "inapp"), "Billing support"));
		} catch (Exception e) {
			mSetupListener.onIabSetupFinished(new IabResult(-1001, "Remote: " + e));
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void dispose() {
		// Unbinds only when startSetup stored a listener; clearing it below makes a repeated
		// dispose skip the unbind.
		if (mSetupListener != null) {
			mContext.unbindService(this);
		}
		mSetupListener = null;
		mService = null;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	/** Works off the main thread, then answers on it. */
	private void runAsync(Callable<IabResult> work, Consumer<IabResult> answer) {
		// A call made while another operation runs is answered at once with BUSY on the caller's
		// thread, and its work never runs.
		if (mAsyncInProgress) {
			answer.accept(BUSY);
			return;
		}
		mAsyncInProgress = true;
		new Thread(() -> {
			IabResult result;
			try {
				result = work.call();
			} catch (Exception e) {
				// Any failure, including a null bundle or list, becomes code -1001 instead of
				// ending the thread.
				result = new IabResult(-1001, "Remote: " + e);
			}
			IabResult finalResult = result;
			// The flag is cleared on the main looper just before the answer, so a listener may
			// start the next operation from its callback.
			new Handler(Looper.getMainLooper()).post(() -> {
				flagEndAsync();
				answer.accept(finalResult);
			});
		}).start();
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		Bundle query = new Bundle();
		// The SKUs are copied on the caller's thread, so a null list throws here before anything
		// starts.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
		runAsync(() -> {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			int response = owned.getInt("RESPONSE_CODE");
			// Owned purchases whose signature fails are dropped, so the inventory holds only
			// verified ones; a later purchase of the same SKU replaces an earlier one.
			for (int i = 0; response == 0 && i < data.size(); i++) {
				Purchase purchase = verified(data.get(i), signatures.get(i));
				if (purchase != null) {
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			// Details are fetched only after the owned-purchases query returned 0; a non-zero
			// details code stops the loop and becomes the result.
			if (response == 0 && querySkuDetails) {
				Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query);
				response = details.getInt("RESPONSE_CODE");
				for (int i = 0; response == 0 && i < details.getStringArrayList("DETAILS_LIST").size(); i++) {
					SkuDetails skuDetails = new SkuDetails(details.getStringArrayList("DETAILS_LIST").get(i));
					inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
				}
			}
			// The listener always receives inv, which may be partly filled when a later step
			// failed.
			return new IabResult(response, "Inventory query");
		}, result -> listener.onQueryInventoryFinished(result, inv));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Checked here rather than through runAsync because a purchase finishes in
		// handleActivityResult, not on a worker thread.
		if (mAsyncInProgress) {
			listener.onIabPurchaseFinished(BUSY, null);
			return;
		}
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
			result = new IabResult(buyIntentBundle.getInt("RESPONSE_CODE"), "Buy intent");
			if (result.isSuccess()) {
				// The flag, request code and listener are set only after Play accepts the buy
				// intent, and they stay set until handleActivityResult.
				mAsyncInProgress = true;
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(((PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			// Clears the flag in case startIntentSenderForResult threw after it was set; any
			// failure is reported as -1004.
			flagEndAsync();
			result = new IabResult(-1004, "Send intent: " + e);
		}
		// Reached on a non-zero buy-intent code, for example 7 for an item already owned, which is
		// passed on with no purchase.
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results for other request codes, or arriving with no purchase pending, are left for the
		// caller to handle.
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		mPurchaseListener = null;
		flagEndAsync();
		// A cancel gives -1005 and a missing intent gives -1002; otherwise Play's code is used, or
		// 0 when the extra is absent. A 0 whose signature fails becomes -1003 below.
		int response = resultCode == Activity.RESULT_CANCELED ? -1005 : data == null ? -1002 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = response == 0 ? verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		listener.onIabPurchaseFinished(new IabResult(response == 0 && purchase == null ? -1003 : response, "Purchase"), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// The purchase token tells Play what to consume; the listener gets the same purchase back
		// together with Play's code.
		runAsync(() -> new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), "Consume"),
				result -> listener.onConsumeFinished(purchase, result));
	}

	/** The purchase, if its SHA1withRSA signature verifies against the app's X.509 public key. */
	private Purchase verified(String purchaseData, String signature) {
		// Any failure, such as a bad key, null data or malformed purchase JSON, gives null and is
		// logged only when debug logging is on.
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(purchaseData) : null;
		} catch (Exception e) {
			if (mDebugLog) {
				Log.d("IabHelper", "Signature not verified: " + e);
			}
			return null;
		}
	}
}

// Stand-in for Google Play's billing service: sells from a catalogue, unpaid unless a test pays.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	private final Context context;
	private final Map<String, String> catalogue = new HashMap<>();
	/** By token: SKU, purchase JSON, signature. */
	private final Map<String, String[]> owned = new LinkedHashMap<>();
	private PrivateKey key;
	private int orders;

	public PlayBillingStandIn(Context context) {
		this.context = context;
	}

	public void add(String sku, String price, String currencyCode, String title, String description) throws Exception {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("price", price).put("price_currency_code", currencyCode)
				.put("title", title).put("description", description).toString());
	}

	public void pay(PrivateKey key) {
		this.key = key;
	}

	/** What the purchase screen of a buy intent returns. */
	public synchronized ActivityResult purchaseScreen(Intent screen) throws Exception {
		if (key == null) {
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		String sku = screen.getStringExtra("sku"), token = "token-" + ++orders;
		// Holds only order id, SKU and token; Play's purchase data carries more fields, such as
		// purchase time and state.
		String json = new JSONObject().put("orderId", "GPA." + token).put("productId", sku).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] { sku, json, signature });
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Always answers 0, whatever the version, package or type, whereas Play can refuse.
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST"), details = new ArrayList<>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku));
			}
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", skus.size() > 20 ? 5 : 0); // Play takes at most 20
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = getPurchases(apiVersion, packageName, type, null);
		answer.putInt("RESPONSE_CODE", !catalogue.containsKey(sku) ? 4 : answer.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(sku) ? 7 : 0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		String[] lists = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };
		for (int i = 0; i < 3; i++) {
			ArrayList<String> list = new ArrayList<>();
			for (String[] purchase : owned.values()) {
				list.add(purchase[i]);
			}
			answer.putStringArrayList(lists[i], list);
		}
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}

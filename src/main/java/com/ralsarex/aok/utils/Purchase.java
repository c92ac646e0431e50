/*
 * Wraps one purchase's JSON. Each getter reads one field and gives an empty string when it is
 * missing, while malformed JSON throws in the constructor.
 */
package com.ralsarex.aok.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final JSONObject mJson;

	public Purchase(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	public String getOrderId() {
		return mJson.optString("orderId");
	}
}

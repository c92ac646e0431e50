/*
 * Wraps one product's details JSON, with each getter reading a single field and giving an empty
 * string when it is absent.
 */
package com.ralsarex.aok.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	String getSku() {
		return mJson.optString("productId");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getDescription() {
		return mJson.optString("description");
	}

	/** "$0.99" gives "$", "1,09 €" gives "€". */
	public String getPriceSymbol() {
		// Strips digits, dots, commas, apostrophes and all spaces, so whatever sign or code
		// remains is the symbol.
		return getPrice().replaceAll("[\\d.,'\\s\\p{Z}]", "");
	}
}

/*
 * Bridges calls from Unity scripts to the shared AokPayment instance and to FlurryAgent.
 * AokPayment handles billing setup, product lookup, purchase and consumption, and FlurryAgent logs
 * analytics events. Two device queries are also exposed.
 */
package com.ralsarex.aok;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.flurry.android.FlurryAgent;
import com.ralsarex.aok.payment.AokPayment;

import java.util.HashMap;
import java.util.Map;

public class UnityCallPlugin {

	public void getServerProductIds(String[] productids) {
		AokPayment.getInstance().getProductIds(productids);
	}
	
	public void transitionFinish() {
		AokPayment.getInstance().transitionFinish();
	}
	
	public void buyProduct(String product, String orderNumber) {
		AokPayment.getInstance().purchaseProduct(product, orderNumber);
	}
	
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the SIM's country code as reported by TelephonyManager, or the empty string if the
	 * lookup throws.
	 */
	public String getCountryCode(Activity act) {
        String countryCode = "";
        try {
            TelephonyManager manager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = manager.getSimCountryIso();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return countryCode;
    }
	
	public void InitPayment(String publicKey) {
		AokPayment.getInstance().InitPayment(publicKey);
	}
	
	/**
	 * Always reports true; nothing is checked.
	 */
	public boolean IsSupportGoogle() {
		return true;
	}
	
	public void SendEvent(String eventId)
	{
		FlurryAgent.logEvent(eventId);
	}
	/**
	 * The one logged parameter uses paramString as both its key and its value.
	 */
	public void SendEventParam(String eventId,String paramString)
	{
		Map<String,String> params=new HashMap<String,String>();
		params.put(paramString, paramString);
		FlurryAgent.logEvent(eventId, params);
	}
}

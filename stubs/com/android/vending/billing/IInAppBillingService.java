// Stand-in for Google Play's in-app billing service interface (API 3): the calls the helper makes.
package com.android.vending.billing;

import android.os.Bundle;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends android.os.Binder implements IInAppBillingService {
		public static IInAppBillingService asInterface(android.os.IBinder binder) {
			// Casts the binder; generated AIDL stubs wrap remote binders in a proxy.
			return (IInAppBillingService) binder;
		}
	}
}

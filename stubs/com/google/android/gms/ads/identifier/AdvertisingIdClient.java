// Stand-in for Play services' advertising id, which Flurry asks for: unavailable here.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {
	public static Info getAdvertisingIdInfo(android.content.Context context) throws java.io.IOException {
		throw new java.io.IOException("No Play services");
	}

	public static class Info {
	}
}

/*
 * Unity's host activity, which also ties the payment singleton to its lifecycle. Creation hands it
 * the activity and starts Flurry analytics. Every activity result is forwarded to it, and
 * destruction calls its Destory before the activity ends.
 */
package com.ralsarex.aok;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.ralsarex.aok.payment.AokPayment;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
	/** The game's Flurry API key. */
	static final String FLURRY_API_KEY = "FLURRY_API_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AokPayment.getInstance().mActivity = this;
		new FlurryAgent.Builder().build(this, FLURRY_API_KEY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AokPayment.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		AokPayment.getInstance().Destory();
		super.onDestroy();
	}
}

/*
 * Drives Google Play in-app billing through an IabHelper and reports back by sending JSON strings
 * to the Unity object StoreKitManager. The host sets mActivity, then calls InitPayment to create
 * the helper and getProductIds to start setup. On success the product ids are queried in batches,
 * one in flight at a time, and once every batch has answered, the collected details and any
 * unconsumed purchases are sent to Unity. purchaseProduct launches a buy, the purchase listener
 * reports it, and transitionFinish consumes the purchase kept in currentPurchaseInfo, which the
 * consume listener clears on success.
 */
package com.ralsarex.aok.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ralsarex.aok.utils.IabHelper;
import com.ralsarex.aok.utils.IabResult;
import com.ralsarex.aok.utils.Inventory;
import com.ralsarex.aok.utils.Purchase;
import com.ralsarex.aok.utils.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AokPayment {

	/**
	 * Must be set before InitPayment, getProductIds, transitionFinish or purchaseProduct, since
	 * each posts work with runOnUiThread on it.
	 */
	public Activity mActivity;

	private static AokPayment instance = null;

	private IabHelper mHelper;

	/**
	 * 支持的商品ID列表
	 */
	private String[] productIds = null;

	/**
	 * 启动一次请求时，最多查询的SKU
	 */
	final static int MAX_QUERY_SKUS = 20;

	/**
	 * 请求次数
	 */
	private int queryTime = 0;

	/**
	 * 返回计数，查询完成一次则加1
	 */
	private int queryResultTime = 0;

	final static int RC_REQUEST = 10001;

	private String currentPurchaseSKU = "";

	/**
	 * 当前购买成功返回的购买信息
	 */
	private Purchase currentPurchaseInfo = null;

	/**
	 * 是否继续轮询
	 */
	private boolean queryFlag = true;

	/**
	 * Creates the single instance on first call and returns that same one afterwards.
	 */
	public static AokPayment getInstance() {
		if (instance == null) {
			instance = new AokPayment();
		}
		return instance;
	}

	/**
	 * The helper is created on the UI thread; startHelper does nothing while mHelper is still
	 * null, so this must run before the setup that getProductIds posts.
	 */
	public void InitPayment(final String key) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHelper = new IabHelper(mActivity, key);
				mHelper.enableDebugLogging(false);
			}
		});
	}

	/**
	 * Disposes and drops the helper; the listeners check mHelper afterwards and only log.
	 */
	public void Destory() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Only the first list is taken: once productIds is set, later calls do nothing, so setup and
	 * the batched query run once. It resets the batch cursor, the collected SKU details and the
	 * pending purchase list before posting startHelper.
	 */
	public void getProductIds(String[] productids) {
		Log.d("aok", String.valueOf(productids.length));
		if (this.productIds == null) {
			this.productIds = productids;
			undoneOrderList = new ArrayList<Purchase>();
			this.position = 0;
			this.skuArray = new JSONArray();
			mActivity.runOnUiThread(this::startHelper);
		}
	}

	/**
	 * 当前后台处理完成后会，触发该事件
	 */
	public void transitionFinish() {
		// Consumes the purchase held in currentPurchaseInfo, the one last reported to Unity; with
		// no purchase held or no helper, it only logs.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mHelper != null && currentPurchaseInfo != null) {
					mHelper.consumeAsync(currentPurchaseInfo,
							mConsumeFinishedListener);
				} else {
					Log.d("aok", "consume is fail...");
				}
			}
		});
	}

	/**
	 * 启动mHelper
	 */
	public void startHelper() {
		if (mHelper != null) {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					try{
						if (result == null) {
							Log.d("aok", "start result is null or response not eq ok");
						} 
						else if (result.isSuccess() && mHelper != null) {
							// isSetUp gates purchaseProduct, so buying is reported as failed with
							// "not Support" until this setup has succeeded.
							isSetUp = true;
							// queryTime is the number of batches, rounded up: 40 ids give 2, while
							// 41 give 2 plus 1 for the remainder, so 3.
							queryTime = productIds.length / MAX_QUERY_SKUS;
							if (productIds.length % MAX_QUERY_SKUS != 0) {
								queryTime++;
							}
							loopSkuQuery();
						} 
						else if (!result.isSuccess()) {
							Log.d("aok", "start helper is fail....."
									+ result.getMessage());
						} else if (mHelper == null) {
							Log.d("aok", "start mHelper is null");
						}
					}catch (Exception e) {
						Log.d("aok", "sonIabSetupFinished Exception");
					}
				}
			});
		}
	}

	/**
	 * Holds the batch last sent by loopSkuQuery; the inventory listener reads it to know which
	 * SKUs to look up, so only one batch may be in flight.
	 */
	List<String> skuList;

	private int position = 0;

	/**
	 * 注册SKU查询监听
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (mHelper != null ) {
				// Counts every answer, failed ones included, so the count can still reach
				// queryTime when a batch fails.
				queryResultTime++;
				Log.d("aok", "query times." + queryResultTime);
				ToRemove();
				if (result == null || inv == null) {
					Log.d("aok", "query result or inv is null....");
					if (result == null) {
						Log.d("aok", "query result is null....");
					}
					if (inv == null) {
						Log.d("aok", "query inv is null....");
					}
				} else if (result.isSuccess()) {
					// Each SKU with details becomes a JSON object holding its price, price symbol,
					// currency code and symbol, title, description and id, and is added to
					// skuArray.
					for (String sku : skuList) {
						SkuDetails skuDetail = inv.getSkuDetails(sku);
						if (skuDetail != null) {
							Currency priceCurrency = Currency
									.getInstance(skuDetail
											.getPriceCurrencyCode());
							String currencySymbol = priceCurrency.getSymbol();
							JSONObject object = null;
							try {
								object = new JSONObject();
								object.put("priceSymbol",
										skuDetail.getPriceSymbol());
								object.put("price", skuDetail.getPrice());
								object.put("desc", skuDetail.getDescription());
								object.put("title", skuDetail.getTitle());
								object.put("currencyCode",
										skuDetail.getPriceCurrencyCode());
								object.put("currencySymbol", currencySymbol);
								object.put("sku", sku);
								skuArray.put(object);
							} catch (Exception ep) {
								Log.d("aok",
										"sku detail json error=" + ep.getMessage());
							}
						} else {
							Log.d("aok", "sku detail is null==" + sku);
						}
					}

					// Purchases still owned for these SKUs are collected so they can be
					// re-reported to Unity after the last batch.
					for (String sku : skuList) {
						Purchase tempPurchase = inv.getPurchase(sku);
						if (tempPurchase != null) {
							undoneOrderList.add(tempPurchase);
						}
					}
				}else{
					Log.d("aok", "query inventory is fail code...." + result.getResponse());
				}
			} else {
				Log.d("aok",
						"queryInventory finish listener help is null...");
			}
			// Requests the next batch until every batch has answered.
			if (queryResultTime < queryTime) {
				loopSkuQuery();
			} else {
				// Products, and then the pending purchases, are sent only if at least one SKU had
				// details. Each pending purchase is set as currentPurchaseInfo in turn, so the
				// last one is left for transitionFinish to consume.
				if (skuArray.length() > 0 && queryResultTime == queryTime) {
					UnityPlayer.UnitySendMessage("StoreKitManager",
							"productsReceived", skuArray.toString());
					for (Purchase tempPurchase : undoneOrderList) {
						currentPurchaseInfo = tempPurchase;
						Log.d("aok", "continue purchase===");
						try {
							JSONObject object = new JSONObject();
							object.put("token", tempPurchase.getToken());
							object.put("sku", tempPurchase.getSku());
							object.put("orderId", tempPurchase.getOrderId());
							UnityPlayer.UnitySendMessage("StoreKitManager",
									"productPurchaseAwaitingConfirmation",
									object.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * Gathers the SKU details from all batches and is sent to Unity as one string.
	 */
	private JSONArray skuArray;

	/**
	 * Sends the next batch of at most MAX_QUERY_SKUS ids starting at position, and leaves position
	 * just past the last id sent. With 45 ids the batches are 0-19, 20-39 and 40-44. Only one
	 * batch is in flight; the listener asks for the next.
	 */
	private void loopSkuQuery() {
		skuList = new ArrayList<String>();
		while (position < productIds.length) {
			skuList.add(productIds[position]);
			if (skuList.size() >= MAX_QUERY_SKUS
					|| (position + 1) >= productIds.length) {
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				position++;
				break;
			}
			position++;
		}
	}

	void ToRemove() {

	}

	/**
	 * Holds purchases found by the inventory queries that were not yet consumed.
	 */
	private List<Purchase> undoneOrderList = null;

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			Log.d("aok", result.getMessage());
			if (mHelper != null && info != null ) {
				// A purchase counts as a success only when its SKU matches the one purchaseProduct
				// asked for. It is then kept in currentPurchaseInfo and sent as awaiting
				// confirmation with its token, SKU and order id.
				if (currentPurchaseSKU.equals(info.getSku())) {
					currentPurchaseInfo = info;
					JSONObject object = new JSONObject();
					try {
						object.put("token", info.getToken());
						object.put("sku", info.getSku());
						object.put("orderId", info.getOrderId());
						UnityPlayer
								.UnitySendMessage(
										"StoreKitManager",
										"productPurchaseAwaitingConfirmation",
										object.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// With a non-matching SKU, failure is reported only when the result itself
					// failed; otherwise nothing is sent.
					if (result.isFailure()) {
						Log.d("aok", "purchase is fail.....");
						UnityPlayer.UnitySendMessage("StoreKitManager",
								"productPurchaseFailed",
								"google server response code is "
										+ result.getResponse());
					}
				}

			} else {
				// Without a helper or purchase info, the purchase is reported as failed with the
				// result's response code.
				UnityPlayer.UnitySendMessage("StoreKitManager",
						"productPurchaseFailed",
						"google server response code is "
								+ result.getResponse());
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// Clearing currentPurchaseInfo only on success leaves it in place after a failed
			// consume, so a later transitionFinish can try again.
			if (mHelper != null ) {
				if (result.isSuccess()) {
					Log.d("aok", "consume finish is success....");
					currentPurchaseInfo = null;
				} else if (result.isFailure()) {
					Log.d("aok", "consume finish is fail....");
				}
			}
		}
	};

	boolean isSetUp;

	/**
	 * The order number from buyProduct arrives as verifyCode and is passed as the last argument of
	 * launchPurchaseFlow. The SKU is kept in currentPurchaseSKU so the purchase listener can match
	 * the result.
	 */
	public void purchaseProduct(String product, final String verifyCode) {
		if (mHelper != null) {
			mHelper.flagEndAsync();
		}
		if (!isSetUp) {
			Log.d("aok", "isSetup " + isSetUp);
			UnityPlayer.UnitySendMessage("StoreKitManager",
					"productPurchaseFailed", "not Support ");
		} else {
			currentPurchaseSKU = product;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mHelper.launchPurchaseFlow(mActivity, currentPurchaseSKU,
							RC_REQUEST, mPurchaseFinishedListener, verifyCode);
				}
			});
		}
	}

	/**
	 * Passes the host activity's results, including the one for RC_REQUEST, to the helper; with no
	 * helper they are dropped.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
}

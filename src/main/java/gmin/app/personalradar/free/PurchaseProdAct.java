/*
 * Lists the in-app products as rows, each with a title, a price or expiry line, and a cart button
 * that starts the purchase flow. The billing client connects in onCreate. After a successful
 * setup, queryProducts clears the rows, fetches product details and then purchase history,
 * consumes each history entry, and sends a local broadcast. The receiver for that broadcast
 * rebuilds the rows through refreshProductRows. Purchases finished in the purchase flow are
 * consumed the same way and trigger a new query. Product and history lists are static and shared
 * between instances, view changes are posted to a Handler made in onCreate, and a five second
 * timer relaunches the screen if the rows are not built in time.
 */
package gmin.app.personalradar.free;

import app.alarm.TrialLicense;
import app.alarm.ThemeHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.support.ConnectivityUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * PurchaseProdAct.java
 *
 * <br><br>Activity for displaying the current product item list with options, offers and costs.
 */

public class PurchaseProdAct extends ComponentActivity {
	/**
	 * Seed for the cart button view ids. Each row increments it before use, so the first button
	 * gets 2019, and that row's label layout refers to the same id.
	 */
	private int buttonIdCounter = 2018;
	/**
	 * Non-zero while a timeout is armed. refreshProductRows sets it back to 0, so a timer that
	 * still finishes does not relaunch the screen.
	 */
	private long timerStartTime = 0;
	/**
	 * Static, so every instance shares it and it survives the relaunch. The details callback
	 * replaces it with the billing result's list, and each new query clears it first.
	 */
	private static List skuDetailsList;
	/**
	 * Purchase history records for INAPP products. When billing returns no list, this becomes an
	 * empty list, so refreshProductRows can always iterate it.
	 */
	private static List purchaseHistoryList;
	/**
	 * These two flags are set by the two query callbacks. The refresh broadcast is sent only when
	 * history has loaded and details have too.
	 */
	private static boolean skuDetailsLoaded = false;
	private static boolean purchaseHistoryLoaded = false;
	private CountDownTimer timeoutTimer;
	private LocalBroadcastManager localBroadcastManager;
	private BillingClient billingClient;
	private BroadcastReceiver purchaseReceiver;
	/**
	 * Matches the action that sendRefreshBroadcast uses: the package name plus ".pu".
	 */
	private IntentFilter purchaseFilter;
	/**
	 * Created in onCreate on the main thread. Billing callbacks post view work through it.
	 */
	private Handler handler;

	/* inner class. rebuilds the product rows once product data is loaded */
	private class PurchaseRefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LocalBroadcastManager delivers to receivers through the main looper. The rows
			// themselves are still added through runnables posted to the handler.
			refreshProductRows();
		}
	}

	/* listen for changes made at google play purchases */
	private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List list) {
			// Only an OK result with a non-null list is handled. Cancelled or failed flows change
			// nothing.
			int responseCode = billingResult.getResponseCode();
			if (responseCode == BillingClient.BillingResponseCode.OK) {
				if (list != null) {

					// Each purchase is consumed once for every product id it carries.
					// queryProducts is then called right after the consumes are requested, not
					// after they complete.
					for (Object btdao : list) {
						Purchase purchase = (Purchase) btdao;
						List<String> skus = ((Purchase) btdao).getSkus();

						for (String sku : skus) {
							long purchaseTime = purchase.getPurchaseTime();
							String purchaseToken = purchase.getPurchaseToken();
							consumePurchase(purchaseToken, sku, purchaseTime);
						}
					}

					/* restart product info querying */
					queryProducts();
				}
			}
		}
	};

	/* listen to billing client activation state */
	private final BillingClientStateListener billingStateListener =
			new BillingClientStateListener() {

				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {

					// Products are queried only after a successful setup. If setup fails, nothing
					// loads, and the timeout timer later relaunches the screen.
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

						queryProducts();
					}
				}

				@Override
				public void onBillingServiceDisconnected() {

				}
			};

	/**
	 * Timer that restarts the activity when the product information is not loaded
	 * within 5 seconds.
	 */
	private void startTimeoutTimer() {

		// A non-zero start time arms onFinish.
		timerStartTime = System.currentTimeMillis();
		// Runs five seconds in total with one-second ticks that do nothing. Only onFinish has an
		// effect.
		timeoutTimer = new CountDownTimer(5000, 1000) {
			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				if (timerStartTime != 0) {

					// Reuses the cancel button's handler, which finishes this activity and
					// launches a new one after 300 ms.
					findViewById(R.id.puProductsButtonCancel).callOnClick();

				}
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ThemeHelper.applyThemeFromPrefs(this);

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_products_act_);

		ThemeHelper.applyEdgeToEdge(this, R.id.activityLayout);

		handler = new Handler();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver registered here is what turns the refresh broadcast into rebuilt rows.
		purchaseFilter = new IntentFilter(this.getPackageName() + ".pu");
		purchaseReceiver = new PurchaseRefreshReceiver();
		localBroadcastManager.registerReceiver(purchaseReceiver, purchaseFilter);

		findViewById(R.id.puProductsButtonCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				/* restart this activity after a small delay */
				new Handler().postDelayed(new Runnable() {
					public void run() {

						// The result is set before finish so the caller receives RESULT_OK. A new
						// instance with the rst extra then replaces this one.
						setResult(RESULT_OK);
						finish();
						Intent intent = new Intent(PurchaseProdAct.this, PurchaseProdAct.this.getClass()).setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("rst", 1);

						startActivity(intent);
						// Removes the transition animation, so the relaunch looks like a refresh.
						overridePendingTransition(0, 0);

					}
				}, 300);

			}
		});

		findViewById(R.id.ptpAlertsPressBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				finish();
			}
		});

		/* prepare the billing client */
		billingClient = BillingClient.newBuilder(this)
				.setListener(purchasesUpdatedListener)
				.enablePendingPurchases()
				.build();
		// Connecting is asynchronous. Products are queried from billingStateListener when setup
		// finishes, not here.
		billingClient.startConnection(billingStateListener);

		/* query purchase information, the result is not used */
		billingClient
				.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(
							BillingResult result,
							List purchases
					) {

					}
				});

		// The timer starts only here. After onStop cancels it, resuming the screen does not arm it
		// again.
		startTimeoutTimer();
	}

	/**
	 * Called at entering this activity either from app or from moving back to it.
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// billingClient is built in onCreate, so it is normally set by the time the screen
		// resumes.
		if (billingClient != null) {
			/* query purchase information, the result is not used */
			billingClient
					.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
						@Override
						public void onQueryPurchasesResponse(
								BillingResult result,
								List purchases
						) {

						}
					});
		}

		// A result of 0 means no connection. The product area is then hidden and the notice shown.
		// When connected, only the notice is cleared, and queryProducts makes the product area
		// visible again.
		if (ConnectivityUtil.isNetworkConnected(this) == 0) {

			/* no network warning sign be visible */
			((TextView)findViewById(R.id.puProductsNoNetwork)).setText(
					getString(R.string.su_no_connection_no_trial_));
			((TextView)findViewById(R.id.puProductsNoNetwork)).setVisibility(View.VISIBLE);

			findViewById(R.id.puProductsLayout).setVisibility(View.GONE);

		} else {

			((TextView)findViewById(R.id.puProductsNoNetwork)).setText("");
			((TextView)findViewById(R.id.puProductsNoNetwork)).setVisibility(View.GONE);

		}


	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Cancelling when the screen leaves view stops a pending timeout from relaunching an
		// activity that is in the background.
		if (timeoutTimer!=null)
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (timeoutTimer!=null)
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}

		// Undoes the registration made in onCreate. Any exception is ignored so teardown
		// continues.
		if (purchaseReceiver != null) {
			try {
				localBroadcastManager.unregisterReceiver(purchaseReceiver);

			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)	{

		super.onConfigurationChanged(newConfig);
		// The activity keeps running through this configuration change, so the edge-to-edge layout
		// is applied again here.
		ThemeHelper.applyEdgeToEdge(this, R.id.activityLayout);

	}

	@Override
	protected void onActivityResult(
			final int requestCode,
			final int resultCode,
			Intent data
	) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void sendRefreshBroadcast() {

		/* tell the receiver that the product data is loaded */
		if (localBroadcastManager != null) {
			Intent intent = new Intent();
			// Must match purchaseFilter, or refreshProductRows never runs.
			intent.setAction(this.getPackageName() + ".pu");

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private synchronized void refreshProductRows() {

		Calendar now = Calendar.getInstance();

		TrialLicense billingManager = new TrialLicense();

		// For each product, picks the first history record whose skus all equal this product's
		// sku. For example, a record with ["a"] matches product "a", but ["a","b"] does not. A
		// record with no skus also matches, because found starts as true.
		for (Object stdo : skuDetailsList) {
			final SkuDetails skuDetails = (SkuDetails) stdo;
			final PurchaseHistoryRecord purchaseHistoryFound;

			PurchaseHistoryRecord suRecordNsaved = null;

			for (int opc = 0; opc < purchaseHistoryList.size(); opc++) {

				/* a record matches when none of its skus differs from this product */
				boolean found = true;
				for (String sku_ : ((PurchaseHistoryRecord) (purchaseHistoryList.get(opc)))
						.getSkus()) {
					if (!sku_.equals(skuDetails.getSku())) {
						found = false;
					}
				}

				if (found) {
					suRecordNsaved = (PurchaseHistoryRecord) purchaseHistoryList.get(opc);
					now.setTimeInMillis(((PurchaseHistoryRecord) (purchaseHistoryList.get(opc)))
							.getPurchaseTime());
					break;
				}
			}

			// Copied into a final local so the posted runnable can capture it.
			purchaseHistoryFound = suRecordNsaved;

			// Rows are added on the main thread, in the order of the details list.
			handler.post(new Runnable() {
				public void run() {

					addSkuRow(skuDetails, skuDetails.getSku(),
								purchaseHistoryFound);
				}
			});

		}

		/* hide progress */
		handler.post(new Runnable() {
			public void run() {
				findViewById(R.id.upProgressFencingBckgr).setVisibility(View.GONE);
			}
		});

		// Disarms the timeout in two ways: zeroing the start time makes an already finishing
		// onFinish do nothing, and cancel stops the countdown.
		timerStartTime = 0;
		if (timeoutTimer!=null)
			try {
				timeoutTimer.cancel();
			} catch (Exception e) {
			}

	}

	private synchronized void addSkuRow(
			final SkuDetails skuDetails,
			final String sku,
			final PurchaseHistoryRecord purchaseHistory
	) {
		skuDetails.getSku();

		/* TextView for product name and price */
		TextView labelView = new TextView(this.getApplicationContext());
		ThemeHelper.setTextStyle(this.getApplicationContext(), labelView,
				R.style.TextAppearance_AppCompat_Small);
		labelView.setTextColor(ThemeHelper.getThemeAttrColor(this, R.attr.alertsListPrimaryTextColor));
		labelView.setText(skuDetails.getTitle());

		TextView priceView = new TextView(this.getApplicationContext());
		ThemeHelper.setTextStyle(this.getApplicationContext(), priceView,
				R.style.TextAppearance_AppCompat_Small);
		priceView
				.setTextColor(ThemeHelper.getThemeAttrColor(this, R.attr.alertsListColorPurchased));
		priceView.setPadding(
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom),
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom));
		priceView.setText(getString(R.string.cost_time_text) + "  " + skuDetails.getPrice());

		// Expiry text is formatted only when a history record exists. Otherwise the line stays
		// empty, and it is not shown in that case anyway.
		final String purchaseTimeString;
		if (purchaseHistory == null) {
			purchaseTimeString = "";
		} else {
			purchaseTimeString = TrialLicense.formatExpiry(this, sku, purchaseHistory.getPurchaseTime());
		}
		TextView purchaseTimetext = new TextView(this.getApplicationContext());
		ThemeHelper.setTextStyle(this.getApplicationContext(), purchaseTimetext,
				R.style.TextAppearance_AppCompat_Small);
		purchaseTimetext.setTextColor(ThemeHelper.getThemeAttrColor(this, R.attr.alertsListColorActive));
		purchaseTimetext.setText(getString(R.string.used_untill_text) + "  " + purchaseTimeString);
		purchaseTimetext.setPadding(
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom),
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom));

		/* image button with label for purchase */
		buttonIdCounter++;
		ImageButton button = new ImageButton(this.getApplicationContext());
		// Each row gets its own id so the label's LEFT_OF rule can point at this button.
		button.setId(buttonIdCounter);
		// Screens below size 4 get the regular cart icon. Larger ones get the xhdpi variant.
		if (ThemeHelper.getScreenSize(this) < 4)
			button.setImageResource(R.drawable.ic_action_shopping_cart_dark);
		else
			button.setImageResource(R.drawable.ic_action_shopping_cart_dark_xhdpi);

		button.setBackgroundResource(
				ThemeHelper.getThemeAttrResourceId(this, R.attr.popupMenuBackground));
		button.setPadding(
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom),
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom));

		/* buying is possible only without a still valid purchase */
		TrialLicense billingManager = new TrialLicense();
		// A click handler is attached only when there is no record or the record has expired. An
		// active purchase leaves the button without a handler, and it is disabled below.
		if ((purchaseHistory == null) || (billingManager.isExpired(
				sku, purchaseHistory.getPurchaseTime()))) {

			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					BillingFlowParams billingParams;
					billingParams = BillingFlowParams.newBuilder()
							.setSkuDetails(skuDetails)
							.build();

					// Opens the Play purchase screen. The outcome arrives at
					// purchasesUpdatedListener, which consumes the purchase and queries again.
					billingClient.launchBillingFlow(PurchaseProdAct.this, billingParams)
							.getResponseCode();

				}
			});
		}

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Spaces the rows vertically using the card top and bottom padding.
		param.setMargins(0, getResources().
				getDimensionPixelSize(R.dimen.card_padding_topbottom), 0,
				getResources().
						getDimensionPixelSize(R.dimen.card_padding_topbottom));

		LinearLayout linearLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		linearLayout.setLayoutParams(linearParam);
		linearLayout.setOrientation(LinearLayout.VERTICAL);


		final RelativeLayout relativeLayout = new RelativeLayout(getApplicationContext());
		// A gray row background with 0x44 alpha, so the theme background shows through.
		relativeLayout.setBackgroundColor(0x44AAAAAA);
		relativeLayout.setLayoutParams(
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		relativeLayout.setPadding(
				getResources().getDimensionPixelSize(R.dimen.card_padding_leftright),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom_little),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom_little),
				getResources().getDimensionPixelSize(R.dimen.card_padding_topbottom_little));
		RelativeLayout.LayoutParams rlParams0 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		rlParams0.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlParams0.addRule(RelativeLayout.CENTER_VERTICAL);
		// Keeps the title and price column from running under the cart button.
		rlParams0.addRule(RelativeLayout.LEFT_OF, buttonIdCounter);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		rlParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL);

		linearLayout.addView(labelView, linearParam);
		// The same condition as the click handler. A buyable product shows its price, and an
		// active purchase shows its expiry.
		if ((purchaseHistory == null) || (billingManager.isExpired(
				sku, purchaseHistory.getPurchaseTime()))) {
			linearLayout.addView(priceView, linearParam);
		}
		else {
			linearLayout.addView(purchaseTimetext, linearParam);
			// For an active purchase, the button is disabled and the purchase time is saved again
			// under the sku as the key. This restores the stored time even when consumption did
			// not save it.
			button.setEnabled(false);

			/* remember the purchase time */
			savePurchaseTime(sku, purchaseHistory.getPurchaseTime());
		}

		// The text column takes the left and centered rule set, and the button takes the
		// right-aligned, full-height rule set.
		relativeLayout.addView(linearLayout, rlParams0);
		relativeLayout.addView(button, rlParams);

		((LinearLayout) findViewById(R.id.puProductAvailableItems)).addView(
				relativeLayout, param);

	}

	private synchronized void queryProducts() {

		// Clears the old rows and shows the progress overlay first. The work is posted so it runs
		// on the main thread even when this method is called from billing callbacks.
		handler.post(new Runnable() {
			public void run() {
				((LinearLayout) findViewById(R.id.puProductAvailableItems)).removeAllViews();
				findViewById(R.id.upProgressFencingBckgr).setVisibility(View.VISIBLE);
			}
		});

		// When offline, the notice is shown and the method returns. The overlay posted above stays
		// visible, and an armed timeout timer relaunches the screen.
		if (ConnectivityUtil.isNetworkConnected(this) == 0) {
			handler.post(new Runnable() {
				public void run() {
					/* no network warning sign be visible */
					((TextView)findViewById(R.id.puProductsNoNetwork)).setText(
							getString(R.string.su_no_connection_no_trial_));
					((TextView)findViewById(R.id.puProductsNoNetwork)).setVisibility(View.VISIBLE);
				}
			});
			return;
		} else {
			handler.post(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.puProductsNoNetwork)).setText("");
					((TextView)findViewById(R.id.puProductsNoNetwork)).setVisibility(View.GONE);

					findViewById(R.id.puProductsLayout).setVisibility(View.VISIBLE);

				}
			});
		}

		// Resets both flags and empties the previous lists before a new round. The lists are
		// static, so this also clears what other instances would see.
		skuDetailsLoaded = false;
		purchaseHistoryLoaded = false;
		if (skuDetailsList!=null)
			skuDetailsList.clear();
		if (purchaseHistoryList!=null)
			purchaseHistoryList.clear();

		// The product ids to query come from TrialLicense.getTrialKeys.
		List<String> skuList = new TrialLicense()
				.getTrialKeys();

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList)
				.setType(BillingClient.SkuType.INAPP);

		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(
							BillingResult billingResult,
							List skuDetailsList_
					) {
						// Stores the billing result as given, which may be null.
						// refreshProductRows iterates this list.
						skuDetailsList = skuDetailsList_;
						if (skuDetailsList != null) {
							for (Object sdo : skuDetailsList) {
								SkuDetails details = (SkuDetails) sdo;
							}

						}

						// The history query is nested inside this callback, so history is
						// requested only after details arrive. That makes skuDetailsLoaded true
						// whenever the history check below runs.
						skuDetailsLoaded = true;

						/* now start querying purchase history because it depends on finishing
						querying for sku details */

						billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
								new PurchaseHistoryResponseListener() {
									@Override
									public void onPurchaseHistoryResponse(
											BillingResult billingResult,
											List purchaseHistoryList_
									) {

										final int responseCode = billingResult.getResponseCode();

										/* billing service errors */
										if ((responseCode != BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) &&
											(responseCode != BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) &&
											(responseCode != BillingClient.BillingResponseCode.SERVICE_TIMEOUT)) {

											if (purchaseHistoryList_ == null)
												purchaseHistoryList = new ArrayList();
											else
												purchaseHistoryList = purchaseHistoryList_;

											if ((purchaseHistoryList_ != null) &&
													(!purchaseHistoryList_.isEmpty())) {
											}

											// Every history record is consumed once for each sku
											// it lists. Only an OK consume result with an
											// unexpired time saves a purchase time.
											for (Object phrdo : purchaseHistoryList) {
												PurchaseHistoryRecord purchaseHistoryRecord =
														(PurchaseHistoryRecord) phrdo;
												List<String> skus = purchaseHistoryRecord.getSkus();

												for (String sku : skus) {
													String purchaseToken =
															purchaseHistoryRecord
																	.getPurchaseToken();
													consumePurchase(purchaseToken, sku, purchaseHistoryRecord.getPurchaseTime());
												}
											}

											purchaseHistoryLoaded = true;

											/* when history has loaded then call to
											refresh the product rows */
											if (skuDetailsLoaded)
												sendRefreshBroadcast();

										} else {

											// On a service error, the overlay is hidden and a
											// dialog with the network error text is shown. No rows
											// are built.
											handler.post(new Runnable() {
												 public void run() {
													findViewById(
															R.id.upProgressFencingBckgr)
															.setVisibility(View.GONE);
												 }
											});
											ThemeHelper.showProgressDialog(PurchaseProdAct.this,
													getString(R.string.suNetworkError));

										}

									}
								});

					}
				});

	}

	private synchronized void savePurchaseTime(final String s, long l) {

		// Times are kept under the product id as the key, in preferences named after the package.
		SharedPreferences preferences_ = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences_.edit();

		editor.putLong(s, l);
		// commit writes synchronously before returning. The stored time is therefore in place
		// before the next line runs.
		editor.commit();

	}

	/**
	 * Consumes a purchase and stores its time when it is not expired.
	 *
	 * @param token - token taken from the purchase to be consumed
	 *
	 * @param productId - product
	 *
	 * @param time - time of purchase
	 *
	 */
	synchronized void consumePurchase(final String token, final String productId, final long time) {

		// Without a billing client, nothing is consumed or saved.
		if (billingClient == null)
			return;

		final ConsumeParams consumeParams = ConsumeParams.newBuilder()
				.setPurchaseToken(token).build();

		ConsumeResponseListener purchListener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String outToken) {

				final int responseCode = billingResult.getResponseCode();
				if (responseCode == BillingClient.BillingResponseCode.OK) {

					TrialLicense billingManager = new TrialLicense();
					// A time is saved only for a non-empty product id whose purchase
					// TrialLicense.isExpired reports as not expired.
					if ((productId != null) && (!productId.isEmpty()) && (!billingManager.isExpired(
							productId, time))) {

						savePurchaseTime(productId, time);

					}

				}

			}
		};

		// Consumption is asynchronous. The listener above runs later with the billing result.
		billingClient.consumeAsync(consumeParams, purchListener);

	}
}

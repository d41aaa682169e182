/*
 * Wraps Google Play in-app billing around one static IabHelper shared by every call. init sets the
 * helper up and blocks until setup reports success or about three seconds pass. The query and
 * purchase methods all call init first, and close discards the helper so the next init starts
 * again. Owned purchases are sent to the server through Connector, and sendPurchaseInfo turns the
 * user's paid services into feature flags.
 */
package com.galveno.aflatum.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.util.IabException;
import com.android.util.IabHelper;
import com.android.util.IabResult;
import com.android.util.Inventory;
import com.android.util.Purchase;
import com.android.util.SkuDetails;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.MyApplication;
import com.galveno.aflatum.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class Billing {

	public static final int DIALOG_TYPE_NOTES = 1;
	public static final int DIALOG_TYPE_SMS_NOTIFICATION = 2;

	public static final int ITEM_PURCHASED = 0;
	
	public static final int RC_REQUEST = 10001; // request code for the subscription purchase flow
	/**
	 * Set by the setup callback and polled by init; together with a null mHelper it decides
	 * whether setup must run again.
	 */
	private static boolean mInitSuccess = false;
	static IabHelper mHelper = null;
	
	/**
	 * Serializable description of one subscription SKU. The first constructor takes full store
	 * details for listing, the second a service id and payload for starting a purchase, and the
	 * third the id alone.
	 */
	public static class PurchaseDetails implements Serializable {

        private static final long serialVersionUID = UniqueUID.get();

        public String id;
		public String descr;
		public String price;
		public boolean isPurchase;
		public String developPayload;
		public String serviceId;

		public PurchaseDetails(String _id, String _descr, String _price, boolean _isPurchase, String _developPayload) {
			id = _id;
			if(_descr != null) {
				// A null description stays null; any other description is trimmed.
				descr = _descr.trim();
			}
			price = _price;
			isPurchase = _isPurchase;
			developPayload = _developPayload;
		}

		public PurchaseDetails(String _id, String _serviceId, String _developPayload) {
			id = _id;
			serviceId = _serviceId;
			developPayload = _developPayload;
		}

		public PurchaseDetails(String _id) {
			id = _id;
		}

		@Override
		public String toString() {
			String result = "[";
			result += "id=" + id;
			result += ", descr=" + descr;
			result += ", price=" + price;
			result += ", isPurchase=" + isPurchase;
			result += ", developPayload=" + developPayload;
			result += ", serviceId=" + serviceId;
			result += "]";
			return result;
		}
	}
	/**
	 * Reuses the helper once setup has succeeded; otherwise it disposes the old one and starts
	 * setup again. It then polls mInitSuccess every 500 ms, checking countAttempt before each
	 * sleep. Six sleeps (about 3 s) run, and false comes at countAttempt 6, blocking the calling
	 * thread meanwhile.
	 */
	public static boolean init(Context context) {
        if(mHelper == null||!mInitSuccess) {
            close();
            mHelper = new IabHelper(context, context.getString(R.string.google_play_key));

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
					mInitSuccess = result.isSuccess();
                }
            });
            int countAttempt = 0;
            while(!mInitSuccess) {
                if(countAttempt > 5) {
                    return false;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                countAttempt++;
            }
        }
        return true;
    }

    /**
     * Returns the owned purchases for the given SKUs in SKU order, skipping SKUs that are not
     * owned. Returns null when moreSkus is null, init fails, the query throws or nothing is owned,
     * so callers never get an empty list.
     */
    public static List<Purchase> getPurchaseList(Context context, List<String> moreSkus) {
        if(moreSkus == null) {
            return null;
        }
        List<Purchase> list = null;
		Inventory inv = null;
        try {
			if(init(context)) {
				inv = mHelper.queryInventory(true, moreSkus);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (inv != null) {
			list = new ArrayList<>();
            Purchase purchase;
            for (String name : moreSkus) {
                purchase = inv.getPurchase(name);
				if(purchase != null) {
					list.add(purchase);
				}
			}
			// An empty result becomes null.
			if(list.size() == 0) {
				list = null;
			}
		}
		return list;
	}

	/**
	 * Builds one entry per SKU in the given order, taking title and price from the store details.
	 * Returns null when init fails or the query throws IabException; a null moreSkus gives an
	 * empty list.
	 */
	public static List<PurchaseDetails> getPurchaseDetails(Context context, List<String> moreSkus) {
		if(!init(context)) {
			return null;
		}
		Inventory inv;
		List<PurchaseDetails> result = new ArrayList<>();
		try {
			inv = mHelper.queryInventory(true, moreSkus);
		} catch (IabException e) {
			return null;
		}
		if(moreSkus == null) {
			return result;
		}
		for(String sku : moreSkus) {
			Purchase purchase = null;
			SkuDetails details = null;
			if (inv != null) {
				purchase = inv.getPurchase(sku);
				details = inv.getSkuDetails(sku);
			}
			String title = null;
			String price = null;
			if(details != null) {
				title = details.getDescription();
				price = details.getPrice();
			}
			String developPayload = null;
			if(purchase != null) {
				developPayload = purchase.getDeveloperPayload();
			}
			// Only a purchase in state 0 counts as purchased; any other state, or no purchase at
			// all, gives false.
			result.add(new PurchaseDetails(sku, title, price, purchase!=null&&purchase.getPurchaseState() == 0, developPayload));
		}
		return result;
	}

	/**
	 * Does nothing without successful setup and a saved token. Otherwise it starts the
	 * subscription flow for purchaseDetails.id. Apart from that flow it records the service id
	 * through services_saveStat, which also runs when purchaseDetails is null, with a null id.
	 */
	public static void subscriptionPurchase(final Activity activity, final PurchaseDetails purchaseDetails, final Handler handler) {
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                if(init(activity)) {
                    final String token = DataStore.loadToken(activity);
                    if(token != null) {
                        final Connector connector = new Connector(activity);
                        if(purchaseDetails != null) {
                            MyApplication.reportEvent("button-billing-".concat(purchaseDetails.serviceId));
							try {
								mHelper.launchSubscriptionPurchaseFlow(activity, purchaseDetails.id, RC_REQUEST,
									new IabHelper.OnIabPurchaseFinishedListener() {
										@Override
										public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
											// The handler gets ITEM_PURCHASED at once, before the
											// server has checked the purchase. The check and the
											// user refresh are handed to Utils.execute.
											if(purchase != null) {
												if(handler != null) {
													handler.sendEmptyMessage(ITEM_PURCHASED);
												}
												Utils.execute(new Runnable() {
													@Override
													public void run() {
														try {
															connector.billing_checkGooglePlayPaySub(token, purchase);
															CasesActivity.updateUserInfo(activity, connector, token);
														} catch (ServiceException e) {
															e.printStackTrace();
														}
													}
												});
											}
										}
									}, purchaseDetails.developPayload);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
                        try {
                            connector.services_saveStat(token, purchaseDetails!=null ? purchaseDetails.serviceId : null);
                        } catch (ServiceException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
	}

	/**
	 * Passes an activity result to the helper. Returns false when the helper did not handle it or
	 * threw, which includes the case where mHelper is null.
	 */
	public static boolean resultPurchase(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		try {
			result = mHelper.handleActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Clears both fields so the next init builds a fresh helper; errors from dispose are ignored.
	 */
	public static void close() {
		if(mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception e) {}
		}
		mHelper = null;
		mInitSuccess = false;
	}

	/**
	 * First, only once the saved time has passed, it sends every owned purchase of an active
	 * service with an extId to the server. Then it pages through the user's paid services and maps
	 * them to flags. Returns null when no flag applies or a ServiceException escapes the first
	 * step.
	 */
	public static HashMap<String, Boolean> sendPurchaseInfo(Context context, Connector connector, UserTokens userTokens) {
        try {
            // The saved time is updated before the server calls, so a failure below is not retried
            // until this check passes again.
            if(DataStore.loadTimePurchaseInfo(context) < System.currentTimeMillis()) {
                DataStore.saveTimePurchaseInfo(context);
                List<ServiceInfo> servicesAll = connector.services_getList_2_7(userTokens.token, 0, 0, 0, null, null);
                if(servicesAll!=null&&servicesAll.size() > 0) {
                    List<String> skuList = new ArrayList<>();
                    for(ServiceInfo si : servicesAll) {
                        if(si.active && !TextUtils.isEmpty(si.extId)) {
                            skuList.add(si.extId);
                        }
                    }
                    List<Purchase> purchaseList = Billing.getPurchaseList(context, skuList);
					if(purchaseList!=null&&!purchaseList.isEmpty()) {
						for(Purchase purchase : purchaseList) {
							connector.billing_checkGooglePlayPaySub(userTokens.token, purchase);
						}
					}
                }
            }
            HashMap<String, Boolean> result = new HashMap<>();
            List<ServiceInfo> servicesPaidList = null;
            int offset = 0;
            // Pages hold 100 services: a full page moves offset on by 100 and asks again, and a
            // shorter or empty page ends the loop. With 250 paid services, offsets 0, 100 and 200
            // return 100, 100 and 50. A ServiceException also ends the loop but keeps the pages
            // already fetched.
            while (true) {
                try {
                    List<ServiceInfo> list = connector.services_getListByToken(userTokens.token, true, 100, offset, null, null);
                    if (list!=null&&!list.isEmpty()) {
                        if (servicesPaidList == null) {
                            servicesPaidList = new ArrayList<>();
                        }
                        servicesPaidList.addAll(list);
                        if(list.size() >= 100) {
                            offset += 100;
                            continue;
                        }
                    }
                } catch (ServiceException e) {
                    e.printStackTrace();
                }
                break;
            }
            if(servicesPaidList!=null&&!servicesPaidList.isEmpty()) {
                for(ServiceInfo si : servicesPaidList) {
                    // Type 1 sets cases_account_enable to true, and types 1 and 3 set
                    // cases_ad_enable to false; containsKey keeps the first value written.
                    if(si.type == 1 && !result.containsKey("cases_account_enable")) {
                        result.put("cases_account_enable", true);
                    } if((si.type == 3 || si.type == 1) && !result.containsKey("cases_ad_enable")) {
                        result.put("cases_ad_enable", false);
                    }
                }
            }
            if(!result.isEmpty()) {
                return result;
            }
        } catch (ServiceException e) {
            e.printStackTrace();
        }
		return null;
	}
}

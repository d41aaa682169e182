/*
 * Shows a paged screen describing the paid account's features and starts a subscription purchase
 * from it. The static show method runs a task through Utils.execute. That task loads the service
 * list when none is given, collects the store SKUs of active services, fetches their purchase
 * details from Billing, and launches this activity with the starting page and the matching
 * purchase as extras. onCreate reads those extras into mItem and mPurchase, fills a ViewPager from
 * EProAccInfo through MyPagerAdapter, and labels the buy button with the price. The buy button
 * passes mPurchase to Billing.subscriptionPurchase, whose reply ends the activity with RESULT_OK,
 * while the close button ends it with RESULT_CANCELED.
 */
package com.galveno.aflatum;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveno.aflatum.engine.Billing;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.ServiceInfo;

import java.util.ArrayList;
import java.util.List;

import ru.pelvomex.utils.Utils;

public class PaidActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String EXTRA_ITEM = "EXTRAS_ITEM";
    private static final String EXTRA_PURCHASE = "EXTRAS_PURCHASE";

    /**
     * Holds the caller behind a non-cancelable wait dialog, which the task dismisses as its last
     * step whether or not an activity was started. A null or empty services list triggers a fetch
     * with the stored token. A ServiceException from that fetch is printed and shown as a toast if
     * the caller is not finishing.
     */
    public static void show(final Connector connector, final CasesActivity activity,
                            final int requestCode, final List<ServiceInfo> services,
                            final EProAccInfo item) {
        activity.setIgnoreLocked(true);
        final ProgressDialog dialog = ProgressDialog
                .show(activity, activity.getString(R.string.app_name),
                        activity.getString(R.string.please_wait_label), true, false);
        Utils.execute(new Runnable() {
            @Override
            public void run() {
                List<ServiceInfo> tmpServices = services;
                String accId = null, accSku = null;
                Billing.PurchaseDetails accPurchase = null;
                if (tmpServices == null || tmpServices.isEmpty()) {
                    String token = DataStore.loadToken(activity);
                    try {
                        tmpServices = connector
                                .services_getList_2_7(token, 1, 0, 0, null, null);
                    } catch (ServiceException e) {
                        e.printStackTrace();
                        if (activity != null && !activity.isFinishing())
                            activity.showToast(e.getMessageId());
                    }
                }
                // Each active service with a non-empty extId contributes its SKU, and the first
                // such service of type 1 also supplies accId and accSku. Example: active services
                // A (type 2), B (type 1) and C (type 1) give the SKUs of A, B and C, and take
                // accId and accSku from B.
                if (tmpServices != null && !tmpServices.isEmpty()) {
                    List<String> skus = new ArrayList<String>();
                    for (ServiceInfo service : tmpServices) {
                        if (!TextUtils.isEmpty(service.extId) && service.active) {
                            if (accId == null && accSku == null && service.type == 1) {
                                accId = service.id;
                                accSku = service.extId;
                            }
                            skus.add(service.extId);
                        }
                    }
                    String userId = String
                            .valueOf(DataStore.loadUserId(activity));
                    List<Billing.PurchaseDetails> purchaseList = Billing
                            .getPurchaseDetails(activity, skus);
                    // A purchase detail whose id equals accSku is tagged with the service id and
                    // the user id as payload; if several match, the last one is kept. With no
                    // match, accPurchase stays null and is still put into the intent.
                    if (purchaseList != null && purchaseList.size() > 0) {
                        for (Billing.PurchaseDetails purchaseDetails : purchaseList)
                            if (accSku != null && accSku.equals(purchaseDetails.id)) {
                                accPurchase = purchaseDetails;
                                accPurchase.serviceId = accId;
                                accPurchase.developPayload = userId;
                            }
                    }
                    Intent intent = new Intent(activity, PaidActivity.class);
                    // A null item opens the first page; otherwise the enum ordinal is used as the
                    // pager position.
                    intent.putExtra(EXTRA_ITEM, (item != null ? item.ordinal() : 0));
                    intent.putExtra(EXTRA_PURCHASE, accPurchase);
                    activity.startActivityForResult(intent, requestCode);
                }
                dialog.dismiss();
            }
        });
    }

    @SuppressWarnings("unused")
    public enum EProAccInfo {
        DISC(R.drawable.acc_pro_disc, R.string.page_1_title, R.string.page_1_descr),
        SECURITY(R.drawable.acc_pro_security, R.string.page_2_title, R.string.page_2_descr),
        AD(R.drawable.acc_pro_ad, R.string.page_3_title, R.string.page_3_descr),
        SMS(R.drawable.acc_pro_sms, R.string.page_4_title, R.string.page_4_descr),
        TOOLS(R.drawable.acc_pro_tools, R.string.page_5_title, R.string.page_5_descr);

        int imgResId, titleResId, descrResId;

        EProAccInfo(int imgResId, int titleResId, int descrResId) {
            this.imgResId = imgResId;
            this.titleResId = titleResId;
            this.descrResId = descrResId;
        }

        public static int getTitle(int position) {
            return EProAccInfo.values()[position].titleResId;
        }

        public static int getDescr(int position) {
            return EProAccInfo.values()[position].descrResId;
        }

        public static int getImage(int position) {
            return EProAccInfo.values()[position].imgResId;
        }
    }

    private ViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    private int mItem;
    private Billing.PurchaseDetails mPurchase;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paid_dialog_v2);

        View closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this);
        AppCompatButton buyBtn = (AppCompatButton) findViewById(R.id.accountBtn);
        buyBtn.setOnClickListener(this);
        mAdapter = new MyPagerAdapter(this);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mAdapter);
        // The limit equals the page count, so the pager keeps every page attached once it has been
        // created.
        mViewPager.setOffscreenPageLimit(EProAccInfo.values().length);

        Intent intent = getIntent();
        if (intent != null) {
            mItem = intent.getIntExtra(EXTRA_ITEM, 0);
            // Position 0 is already current, so only a later start page is scrolled to, with
            // animation, 500 ms after creation.
            if (mItem > 0) {
                mViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(mItem, true);
                    }
                }, 500);
            }
            // The extra can be present but null when show found no matching purchase, which leaves
            // mPurchase null.
            if (intent.hasExtra(EXTRA_PURCHASE))
                mPurchase = (Billing.PurchaseDetails) intent.getSerializableExtra(EXTRA_PURCHASE);
        }
        // The label's format receives the purchase price, or "?" when there is no purchase.
        buyBtn.setText(String.format(getString(
                        R.string.buy_acc_pro_label), mPurchase != null ? mPurchase.price : "?")
        );
    }

    /**
     * Writes nothing to outState and does not call super, so no window or view state is handed
     * over for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume because the system can clear these visibility flags while the
        // activity is in the background.
        hideSystemUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing.resultPurchase sees the result first; the default handling runs only when it
        // returns false.
        if (!Billing.resultPurchase(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The current page is read before the adapter is replaced, because setAdapter resets the
        // pager to the first page. A new adapter is needed because MyPagerAdapter picks its
        // portrait or landscape layout once, in its constructor, and its cached views keep the old
        // layout.
        mItem = mViewPager.getCurrentItem();
        mAdapter.destroy();
        mAdapter = new MyPagerAdapter(this);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mItem, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.destroy();
        mAdapter = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.accountBtn:
                // The handler is created inside onClick on the main thread, so Billing's reply is
                // handled there. A what of 0 finishes with RESULT_OK and any other value leaves
                // the screen open. Either way the message counts as handled.
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        try {
                            if (msg.what == 0) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
                // mPurchase is null here when show found no purchase detail matching the account
                // SKU.
                Billing.subscriptionPurchase(this, mPurchase, handler);
                break;
        }
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUI() {
        // Below API 16 only the navigation bar is hidden. From API 16 the status bar is hidden
        // too, and the layout stays stable while drawing behind both bars. From API 19, sticky
        // immersive mode lets bars that were swiped in hide again by themselves.
        int uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Utils.isAPI16plus()) uiFlag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Utils.isAPI19plus()) {
            uiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(uiFlag);
    }

    /**
     * Builds one page per EProAccInfo constant and keeps created views in mViews, so a page
     * removed by destroyItem is reused rather than inflated again. The layout resource is fixed at
     * construction from the orientation current at that time.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private Context mContext;
        private ArrayList<View> mViews;
        private int mResId;

        public MyPagerAdapter(Context context) {
            mContext = context;
            mResId = Utils.isPortrait(mContext) ? R.layout.pro_acc_info : R.layout.pro_acc_info_land;
            mViews = new ArrayList<View>(EProAccInfo.values().length);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // A cached view is looked up by position. Otherwise a view is inflated, filled from
            // the enum entry for that position, and appended to the end of the list.
            if (mViews.size() > position && mViews.get(position) != null)
                view = mViews.get(position);
            else {
                view = View.inflate(mContext, mResId, null);
                ((TextView) view.findViewById(R.id.title)).setText(EProAccInfo.getTitle(position));
                ((TextView) view.findViewById(R.id.descr)).setText(EProAccInfo.getDescr(position));
                ((ImageView) view.findViewById(R.id.img)).setImageResource(EProAccInfo.getImage(position));
                mViews.add(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return EProAccInfo.values().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as returned by instantiateItem.
            return view == (View) object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void destroy() {
            // Only empties the cache; views still inside the pager stay there until destroyItem
            // removes them.
            mViews.clear();
        }
    }
}

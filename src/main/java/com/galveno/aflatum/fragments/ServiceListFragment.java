/*
 * Lists the active services of one service group and starts a subscription purchase when one is
 * tapped. The group arrives as a serializable argument built by getExtras. onViewCreated reads it,
 * caches the three price labels and calls loadData, which sets the title, loads the large icon and
 * adds one row per active service, tagged with its ServiceInfo. A tap builds PurchaseDetails and
 * hands it to Billing together with a Handler that reacts to the reply.
 */
package com.galveno.aflatum.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Billing;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceGroup;
import com.galveno.aflatum.engine.ServiceInfo;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.StringUtils;
import ru.pelvomex.utils.Utils;

public class ServiceListFragment extends Fragment implements View.OnClickListener {
	
	private static final String EXTRA_SERVICE_GROUP = "EXTRA_SERVICE_GROUP";

	private ServiceGroup mServiceGroup;
	private ImageView mGroupImage;
	private ViewGroup mServiceList;
	private String mRubl0Label, mRubl1Label,mRubl2Label;
	
	/**
	 * The key must match the one onViewCreated reads; the caller passes this bundle as the
	 * fragment's arguments through startFragment.
	 */
	public static Bundle getExtras(final ServiceGroup serviceGroup) {
		final Bundle extras = new Bundle();
		extras.putSerializable(EXTRA_SERVICE_GROUP, serviceGroup);
		return extras;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.services_list, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final Bundle extras = getArguments();
		// Without arguments mServiceGroup stays null, and loadData then sets no title and adds no
		// rows.
		if (extras != null) {
			mServiceGroup = (ServiceGroup)extras.getSerializable(EXTRA_SERVICE_GROUP);
		}
		
		mServiceList = (ViewGroup)view.findViewById(R.id.serviceList);
		mGroupImage = (ImageView)view.findViewById(R.id.image);
		
		// These must be read before loadData, which uses all three for every row's price text.
		mRubl0Label = getString(R.string.rubl0_label);
		mRubl1Label = getString(R.string.rubl1_label);
		mRubl2Label = getString(R.string.rubl2_label);
		
		loadData(mServiceGroup);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.serviceItem: {
			final ServiceInfo serviceInfo = (ServiceInfo)v.getTag();
			// Only a reply with what 0 is acted on; any other reply does nothing. For type 1
			// services the activity's onActivityResult is also called with request code 260,
			// before the thanks dialog and the back navigation.
			Handler handler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(final Message msg) {
					try {
						if (msg.what == 0) {
							if (serviceInfo.type == 1) {
								((CasesActivity)getActivity()).onActivityResult(260, Activity.RESULT_OK, null);
							}
							CasesActivity.showDialog(getActivity(), getString(R.string.thanks_label), R.string.ok_label, 0, 0, null);
							getActivity().onBackPressed();
						}
					} catch (Exception e) {e.printStackTrace();}
					return true;
				}
			});
			// The user id is stored as a number and converted to a string here.
			Billing.PurchaseDetails purchaseDetails = new Billing.PurchaseDetails(serviceInfo.extId, serviceInfo.id, String.valueOf(DataStore.loadUserId(getActivity())));
			Billing.subscriptionPurchase(getActivity(), purchaseDetails, handler);
			break;
		}
		}
	}
	
	private void loadData(final ServiceGroup serviceGroup) {
		if (serviceGroup != null) {
			// The title is, for example, the group name, then ", ", then the connection label.
			getActivity().setTitle(serviceGroup.name.concat(", ").concat(getString(R.string.connection_service_label)));
			
			final Handler handler = new Handler(new Handler.Callback() {
				
				@Override
				public boolean handleMessage(final Message msg) {
					try {
						if (msg.obj != null && msg.obj instanceof Drawable) {
							mGroupImage.setImageDrawable((Drawable)msg.obj);
							AnimationUtils.alpha(mGroupImage, 0.2f, 1.0f, 500, null);
						}
					} catch (Exception e) {e.printStackTrace();}
					return true;
				}
			});
			Utils.loadDrawable(serviceGroup.iconBig, handler);
			
			if (serviceGroup.services != null && !serviceGroup.services.isEmpty()) {
				final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
				for (final ServiceInfo serviceInfo : serviceGroup.services) {
					// Inactive services are skipped, so a group whose services are all inactive
					// shows only its title and icon.
					if (!serviceInfo.active)
						continue;
					View serviceItem = layoutInflater.inflate(R.layout.service_list_item, mServiceList, false); {
						serviceItem.setOnClickListener(this);
						serviceItem.setTag(serviceInfo);

						TextView name = (TextView)serviceItem.findViewById(R.id.name);
						// price must parse as an integer, or Integer.valueOf throws. For price "5"
						// the text is the period name (the service's name when it has no period),
						// then " (5 ", the form chosen for 5, and ")".
						name.setText((serviceInfo.period == null ? serviceInfo.name : getString(serviceInfo.period.getNameResId())).concat(" (").concat(serviceInfo.price).concat(" ").concat(StringUtils.getDeclineRusString(Integer.valueOf(serviceInfo.price), mRubl0Label, mRubl1Label, mRubl2Label)).concat(")"));
						
						TextView discount = (TextView)serviceItem.findViewById(R.id.discount);
						// TextUtils.isEmpty treats both null and "" as empty, so the discount view
						// is hidden in either case.
						if (TextUtils.isEmpty(serviceInfo.discount)) {
							discount.setVisibility(View.GONE);
						} else {
							discount.setText(serviceInfo.discount);
							discount.setVisibility(View.VISIBLE);
						}
						
						TextView description = (TextView)serviceItem.findViewById(R.id.description);
						description.setText(serviceInfo.shortDescription);
						
						mServiceList.addView(serviceItem);
					}
				}
			}
		}
	}
}

/*
 * Shows the payable service categories, each followed by its groups, and refreshes them from the
 * server. onViewCreated and the pull-to-refresh gesture both call loadData(true), which shows the
 * spinner and fetches the list through Connector with the saved token. It stores the list with
 * DataStore, then reads the categories from ServiceCategory.getCategories and posts them to a
 * Handler. That Handler stops the spinner and hands the list to updateData, which rebuilds the
 * rows. Tapping an enabled group button opens ServiceListFragment with that group as its argument.
 */
package com.galveno.aflatum.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galveno.aflatum.AuthActivity;
import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.Connector;
import com.galveno.aflatum.engine.DataStore;
import com.galveno.aflatum.engine.ServiceCategory;
import com.galveno.aflatum.engine.ServiceException;
import com.galveno.aflatum.engine.ServiceGroup;

import java.util.List;

import ru.pelvomex.utils.AnimationUtils;
import ru.pelvomex.utils.Utils;

public class ServiceCategoriesFragment extends Fragment implements View.OnClickListener {
	
	private SwipeRefreshLayout mRefresh;
	private ViewGroup mServiceList;

	/**
	 * Inside CasesActivity this pops the top back-stack entry and then starts the categories
	 * fragment. Any other context restarts through AuthActivity, with the fragment's ordinal as an
	 * extra, so reordering ECasesFragments changes what that number means.
	 */
	public static void show(Context context) {
		if (context instanceof CasesActivity) {
			((CasesActivity) context).getFragmentManager().popBackStack();
			((CasesActivity) context).startFragment(CasesActivity.ECasesFragments.SERVICE_CATEGORIES, null, null);
		} else {
			Intent intent = new Intent(context, AuthActivity.class);
			// NEW_TASK lets a non-activity context start the activity, and CLEAR_TASK together
			// with it drops the existing task first.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("cases_fragment_id", CasesActivity.ECasesFragments.SERVICE_CATEGORIES.ordinal());
			context.startActivity(intent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.service_categories, container, false);
	}
	
	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getActivity().setTitle(R.string.pay_services_label);
		mServiceList = (ViewGroup)view.findViewById(R.id.serviceCategories);
		
		// swipe to refresh
		mRefresh = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
		mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				loadData(true);
			}
		});
		
		loadData(true);
	}
	
	/**
	 * Only hookUpButton is handled; its tag is the ServiceGroup set in updateData, and the cast
	 * assumes the host is CasesActivity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hookUpButton: {
			// open service list
			ServiceGroup serviceGroup = (ServiceGroup)v.getTag();
			((CasesActivity) getActivity()).startFragment(CasesActivity.ECasesFragments.SERVICES, ServiceListFragment.getExtras(serviceGroup), null);
			break;
		}
		}
	}
	
	/**
	 * isForce decides both whether the spinner is shown and whether the network fetch runs;
	 * without it only stored data is re-read.
	 */
	private void loadData(final boolean isForce) {
		if (isForce) {
			mRefresh.post(new Runnable() {
				
				@Override
				public void run() {
					mRefresh.setRefreshing(true);
				}
			});
		}
		// The Handler binds to the thread that calls loadData (the UI thread from both callers),
		// so handleMessage may touch views. An empty message has a null obj, so it only stops the
		// spinner and leaves the current rows.
		final Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(final Message msg) {
				try {
					if (isForce)
						mRefresh.setRefreshing(false);
					
					if (msg.obj != null)
						updateData((List<ServiceCategory>)msg.obj);
				} catch (Exception e) {e.printStackTrace();}
				return true;
			}
		});
		Utils.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					final Context context = getActivity();
					if (isForce) {
						try {
							Connector conn = new Connector(context);
							// A ServiceException is caught here so the stored list is still read
							// and shown below.
							String json = conn.services_getList(DataStore.loadToken(context), 0, 0, 0, null, null, null);
							DataStore.saveServiceList(context, json);
						} catch (ServiceException e) {
							e.printStackTrace();
						}
					}
					final Message msg = new Message();
					// Categories come from getCategories(context), not from the json above, so this
					// also runs when the fetch failed.
					msg.obj = ServiceCategory.getCategories(context);
					handler.sendMessage(msg);
				} catch (Exception e) {
					// Any failure here (nothing stored to read, for one) still ends the refresh.
					e.printStackTrace();
					handler.sendEmptyMessage(0);
				}
			}
		});
	}
	
	/**
	 * A null or empty list leaves the current rows untouched. Otherwise all rows are removed and
	 * rebuilt, so a refresh does not duplicate them.
	 */
	private void updateData(final List<ServiceCategory> categories) {
		if (categories != null && !categories.isEmpty()) {
			if (mServiceList.getChildCount() > 0)
				mServiceList.removeAllViews();

			final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
			for (final ServiceCategory category : categories) {
				// A category without groups gets no header at all.
				if (category.groups == null || category.groups.isEmpty())
					continue;
				
				View categoryView = layoutInflater.inflate(R.layout.service_category_item, mServiceList, false); {
					TextView categoryLabel = (TextView)categoryView.findViewById(R.id.categoryLabel);
					categoryLabel.setText(category.name);
					
					mServiceList.addView(categoryView);
				}
				for (final ServiceGroup group : category.groups) {
					View groupItem = layoutInflater.inflate(R.layout.service_group_item, mServiceList, false); {
						TextView name = (TextView)groupItem.findViewById(R.id.name);
						name.setText(group.name);
						TextView description = (TextView)groupItem.findViewById(R.id.description);
						description.setText(group.description);
						
						final ImageView image = (ImageView)groupItem.findViewById(R.id.image);
						// Each row gets its own Handler capturing that row's ImageView, so an icon
						// arriving late lands in the right row, fading from 0.2 to 1.0 alpha over
						// 500.
						final Handler handler = new Handler(new Handler.Callback() {
							
							@Override
							public boolean handleMessage(final Message msg) {
								try {
									if (msg.obj != null && msg.obj instanceof Drawable) {
										image.setImageDrawable((Drawable)msg.obj);
										AnimationUtils.alpha(image, 0.2f, 1.0f, 500, null);
									}
								} catch (Exception e) {e.printStackTrace();}
								return true;
							}
						});
						Utils.loadDrawable(group.iconSmall, handler);
						
						// subscribe button
						Button hookUpButton = (Button)groupItem.findViewById(R.id.hookUpButton);
						// A group with services gets an enabled button tagged with the group for
						// onClick. A group with a null or empty services list gets a disabled
						// "subscribed" button with no listener or tag.
						if (group.services != null && !group.services.isEmpty()) {
							hookUpButton.setEnabled(true);
							hookUpButton.setText(R.string.hook_up_service_label);
							hookUpButton.setTextColor(Utils.getColor(getResources(), R.color.services_cat_button_text));
							hookUpButton.setOnClickListener(this);
							hookUpButton.setTag(group);
						} else {
							hookUpButton.setEnabled(false);
							hookUpButton.setText(R.string.subscribed_label);
							hookUpButton.setTextColor(Utils.getColor(getResources(), R.color.text_hint));
						}
						
						mServiceList.addView(groupItem);
					}
				}	
			}
		}
	}
}

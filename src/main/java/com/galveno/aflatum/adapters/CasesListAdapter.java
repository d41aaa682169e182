/*
 * Shows cases in a list: name, shared marker, court, added and edited times, and in landscape an
 * info block with the last event, member count and file count. getDateTime labels times relative
 * to a "now" captured when the adapter is built, sharing two calendars and one formatter across
 * all rows. Removing the last row tells the callback that the list is empty.
 */
package com.galveno.aflatum.adapters;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveno.aflatum.CasesActivity;
import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.CaseInfo;
import com.galveno.aflatum.engine.IAdapterCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.StringUtils;
import ru.pelvomex.utils.Utils;

public class CasesListAdapter extends ArrayAdapter<CaseInfo> {

    private int mResource;
    private IAdapterCallback mCallback;
    /**
     * Fixed at construction, so today, tomorrow and yesterday labels refer to the day the adapter
     * was created, not the day a row is drawn.
     */
    private Calendar mNowCalendar;
    private Calendar mCaseCalendar;
    private SimpleDateFormat mOutDateFormat;
    /**
     * Three forms each of the member and file labels; getView picks one by count.
     */
    private String mMember0, mMember1, mMember2, mFile0, mFile1, mFile2;

    private class ViewHolder {
        TextView caseName;
        View caseShared;
        TextView caseCourt;
        TextView caseAdd;
        TextView caseEdit;
        View caseInfoLayout;
        View lastEventLayout;
        TextView lastEventName;
        TextView lastEventTime;
        TextView memberCount;
        TextView fileCount;

        public ViewHolder(View view) {
            caseName = (TextView) view.findViewById(R.id.caseName);
            caseShared = view.findViewById(R.id.caseShared);
            caseCourt = (TextView) view.findViewById(R.id.caseCourt);
            caseAdd = (TextView) view.findViewById(R.id.caseAdd);
            caseEdit = (TextView) view.findViewById(R.id.caseEdit);
            caseInfoLayout = view.findViewById(R.id.caseInfoLayout);
            lastEventLayout = view.findViewById(R.id.lastEventLayout);
            lastEventName = (TextView) view.findViewById(R.id.lastEventName);
            lastEventTime = (TextView) view.findViewById(R.id.lastEventTime);
            memberCount = (TextView) view.findViewById(R.id.memberCount);
            fileCount = (TextView) view.findViewById(R.id.fileCount);
        }
    }

    /**
     * Returns null for a null activity, so callers must check the result.
     */
    public static CasesListAdapter getAdapter(CasesActivity casesActivity, IAdapterCallback callback) {
        if (casesActivity == null) {
            return null;
        }
        return new CasesListAdapter(casesActivity, callback, R.layout.cases_list_item_v2);
    }

    /**
     * The formatter's first pattern is replaced on every getDateTime call.
     */
    public CasesListAdapter(CasesActivity context, IAdapterCallback callback, int resource) {
        super(context, resource, new ArrayList<CaseInfo>());
        mResource = resource;
        mCallback = callback;
        mMember0 = context.getString(R.string.member0_label);
        mMember1 = context.getString(R.string.member1_label);
        mMember2 = context.getString(R.string.member2_label);
        mFile0 = context.getString(R.string.file0_label);
        mFile1 = context.getString(R.string.file1_label);
        mFile2 = context.getString(R.string.file2_label);
        mOutDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        mNowCalendar = Calendar.getInstance();
        mNowCalendar.setTime(new Date());
        mCaseCalendar = Calendar.getInstance();
    }

    @Override
    public CaseInfo getItem(int position) {
        return super.getItem(position);
    }

    /**
     * Removes the row at pos and, when that leaves the list empty, calls onEmptyList so the screen
     * can react.
     */
    public void remove(int pos) {
        remove(getItem(pos));
        notifyDataSetChanged();
        if (getCount() == 0 && mCallback != null) {
            mCallback.onEmptyList();
        }
    }

    /**
     * Binds one case row; visibility is set in both branches so a recycled row keeps nothing from
     * its previous case.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(getContext(), mResource, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CaseInfo caseInfo = getItem(position);
        holder.caseName.setText(caseInfo.name);
        holder.caseShared.setVisibility(caseInfo.shared ? View.VISIBLE : View.GONE);
        holder.caseCourt.setText(caseInfo.court);
        // Court text is hidden when empty, so the row shows no blank line.
        holder.caseCourt.setVisibility(TextUtils.isEmpty(caseInfo.court) ? View.GONE : View.VISIBLE);
        holder.caseAdd.setText(getDateTime(caseInfo.dateAdd));
        holder.caseEdit.setText(getDateTime(caseInfo.dateEdit));
        // Layouts without caseInfoLayout skip the whole info block; in portrait the block is
        // hidden even when present.
        if (holder.caseInfoLayout != null) {
            if (Utils.isPortrait(getContext())) {
                holder.caseInfoLayout.setVisibility(View.GONE);
            } else {
                holder.caseInfoLayout.setVisibility(View.VISIBLE);
                if (caseInfo.lastEvent != null) {
                    holder.lastEventLayout.setVisibility(View.VISIBLE);
                    holder.lastEventName.setText(caseInfo.lastEvent.name);
                    holder.lastEventTime.setText("; " + getDateTime(caseInfo.lastEvent.dateStart));
                } else {
                    holder.lastEventLayout.setVisibility(View.GONE);
                }
                // Member count is hidden at zero, while the file count is always shown, even as 0.
                if (caseInfo.memberCount > 0) {
                    String member = StringUtils.getDeclineRusString(caseInfo.memberCount, mMember0, mMember1, mMember2);
                    holder.memberCount.setText(String.format("%d %s", caseInfo.memberCount, member));
                    holder.memberCount.setVisibility(View.VISIBLE);
                } else {
                    holder.memberCount.setVisibility(View.GONE);
                }
                String file = StringUtils.getDeclineRusString(caseInfo.fileCount, mFile0, mFile1, mFile2);
                holder.fileCount.setText(String.format("%d %s", caseInfo.fileCount, file));
            }
        }
        return convertView;
    }

    /**
     * Picks a label pattern by comparing date with the captured now. In the same year, the same
     * month and a day-of-month one more, equal or one less gives tomorrow, today or yesterday;
     * other days this year use the this-year pattern, and any other year, earlier or later, uses
     * the other-year pattern. Because days are compared only within one month, now on the 31st and
     * a date on the 1st of the next month gets the this-year pattern.
     */
    private String getDateTime(long date) {
        mCaseCalendar.setTimeInMillis(date);
        final int nowDate = mNowCalendar.get(Calendar.DAY_OF_MONTH);
        final int nowMonth = mNowCalendar.get(Calendar.MONTH);
        final int caseDate = mCaseCalendar.get(Calendar.DAY_OF_MONTH);
        final int caseMonth = mCaseCalendar.get(Calendar.MONTH);
        String dateTime;
        if (mCaseCalendar.get(Calendar.YEAR) == mNowCalendar.get(Calendar.YEAR)) {
            if (caseMonth == nowMonth && caseDate == (nowDate + 1)) {
                // The label string itself is applied as the SimpleDateFormat pattern before
                // formatting.
                mOutDateFormat.applyPattern(getContext().getString(R.string.tomorrow_in_label));
                dateTime = mOutDateFormat.format(date);
            } else if (caseMonth == nowMonth && caseDate == nowDate) {
                mOutDateFormat.applyPattern(getContext().getString(R.string.today_in_label));
                dateTime = mOutDateFormat.format(date);
            } else if (caseMonth == nowMonth && caseDate == (nowDate - 1)) {
                mOutDateFormat.applyPattern(getContext().getString(R.string.yesterday_in_label));
                dateTime = mOutDateFormat.format(date);
            } else {
                mOutDateFormat.applyPattern(getContext().getString(R.string.this_year_in_label));
                dateTime = mOutDateFormat.format(date);
            }
        } else {
            mOutDateFormat.applyPattern(getContext().getString(R.string.last_year_in_label));
            dateTime = mOutDateFormat.format(date);
        }

        return dateTime;
    }
}

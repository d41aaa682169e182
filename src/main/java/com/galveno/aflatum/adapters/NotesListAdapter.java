/*
 * Shows NoteInfo items as colored note cards and turns their stored add dates into relative
 * labels. getView takes the frame drawable and text color from the ENoteColor constant at index
 * noteInfo.color. It formats dateAdd through getDateTime, which parses a fixed numeric pattern and
 * reformats by comparing against a calendar set when the adapter was created. Each card's menu
 * button carries its position as tag; onClick opens a popup whose edit and delete items go to the
 * IAdapterCallback, and remove(int) reports an emptied list through the same callback.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.ColorItem;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.MyDateFormatSymbols;
import com.galveno.aflatum.engine.NoteInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

public class NotesListAdapter extends
                              ArrayAdapter<NoteInfo>
        implements View.OnClickListener {

    private int mResource;
    private IAdapterCallback mCallback;
    /**
     * Reused for every row; getDateTime calls applyPattern on mOutDateFormat before each format,
     * so no pattern carries over between rows.
     */
    private SimpleDateFormat mInDateFormat;
    private SimpleDateFormat mOutDateFormat;
    private Calendar mCaseCalendar;
    /**
     * Set once in the constructor, so "today" means the day the adapter was created.
     */
    private Calendar mNowCalendar;

    /**
     * A note's color field is the ordinal of one of these constants. Each holds hex strings for
     * the card and its text without the leading '#', a frame drawable and a name string.
     */
    public enum ENoteColor {
        GRAY("e6e6e6", "606060", R.drawable.note_frame_gray, R.string.gray_color_label),
        RED("f2a9a9", "731212", R.drawable.note_frame_red, R.string.red_color_label),
        YELLOW("f1efb2", "b09b27", R.drawable.note_frame_yellow, R.string.yellow_color_label),
        BLUE("b2cef1", "6184cf", R.drawable.note_frame_blue, R.string.blue_color_label),
        GREEN("c4f1b2", "4da35d", R.drawable.note_frame_green, R.string.green_color_label);

        public String colorNote, colorText;
        public int frameResId;
        public int nameResId;

        ENoteColor(String colorNote, String colorText, int frameResId, int nameResId) {
            this.colorNote = colorNote;
            this.colorText = colorText;
            this.frameResId = frameResId;
            this.nameResId = nameResId;
        }

        /**
         * Builds one ColorItem per constant in declaration order, so index i in the result matches
         * ordinal i as stored in a note's color.
         */
        public static ColorItem[] getNoteColors(Context context) {

            // create item list
            ColorItem[] colorItems = new ColorItem[ENoteColor.values().length];

            // index
            int i = 0;

            // fill item list
            for (ENoteColor noteColor : ENoteColor.values()) {

                colorItems[i] = new ColorItem(Color.parseColor("#" + noteColor.colorNote),
                                              context.getString(noteColor.nameResId));

                // increment index
                i++;

            }

            return colorItems;

        }

        public static ColorItem[] getTextColors(Context context) {

            // create item list
            ColorItem[] colorItems = new ColorItem[ENoteColor.values().length];

            // index
            int i = 0;

            // fill item list
            for (ENoteColor noteColor : ENoteColor.values()) {

                colorItems[i] = new ColorItem(Color.parseColor("#" + noteColor.colorText),
                                              context.getString(noteColor.nameResId));

                // increment index
                i++;

            }

            return colorItems;

        }

        /**
         * colorId must be a valid ordinal; values()[colorId] throws for anything outside 0 to 4.
         */
        public static int getTextColor(int colorId) {
            return Color.parseColor("#" + ENoteColor.values()[colorId].colorText);
        }

        public static int getFrameResId(int colorId) {
            return ENoteColor.values()[colorId].frameResId;
        }

    }

    private class ViewHolder {

        View noteFrame;
        TextView noteText;
        View menuBtn;
        TextView noteAddDate;

        public ViewHolder(View view) {
            noteFrame = view.findViewById(R.id.noteFrame);
            noteText = (TextView) view.findViewById(R.id.noteText);
            menuBtn = view.findViewById(R.id.menuBtn);
            noteAddDate = (TextView) view.findViewById(R.id.noteAddDate);
        }

    }

    /**
     * The output format takes month names from the notes_months array, so formatted months come
     * from app resources.
     */
    public NotesListAdapter(Context context, IAdapterCallback callback, int resource) {
        super(context, resource);

        mCallback = callback;
        mResource = resource;

        // create date formats
        mInDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        mOutDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The custom month names are for the shown dates; the input pattern is numeric only.
        mOutDateFormat.setDateFormatSymbols(new MyDateFormatSymbols(context, R.array.notes_months));

        // create calendars
        mNowCalendar = Calendar.getInstance();
        mNowCalendar.setTime(new Date());
        mCaseCalendar = Calendar.getInstance();

    }

    /**
     * Removes the item found at this index; when that leaves the list empty, the callback's
     * onEmptyList is called.
     */
    public void remove(int position) {
        remove(getItem(position));
        notifyDataSetChanged();

        if (getCount() == 0 && mCallback != null)
            mCallback.onEmptyList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotesListAdapter.ViewHolder viewHolder;

        // check view holder
        if (convertView == null) {

            // get view
            convertView = View.inflate(getContext(), mResource, null);

            // init view holder
            viewHolder = new NotesListAdapter.ViewHolder(convertView);

            // set view holder
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (NotesListAdapter.ViewHolder) convertView.getTag();
        }

        final NoteInfo noteInfo = getItem(position);
        viewHolder.noteFrame.setBackgroundResource(ENoteColor.getFrameResId(noteInfo.color));
        viewHolder.noteText.setText(noteInfo.text);
        viewHolder.noteText.setTextColor(ENoteColor.getTextColor(noteInfo.color));
        // The adapter itself is the click listener; the position tag tells onClick which note was
        // pressed.
        viewHolder.menuBtn.setOnClickListener(this);
        viewHolder.menuBtn.setTag(position);
        viewHolder.noteAddDate.setText(getDateTime(noteInfo.dateAdd));
        // The date takes the same color that was just set on the note text.
        viewHolder.noteAddDate.setTextColor(viewHolder.noteText.getTextColors().getDefaultColor());

        return convertView;
    }

    @Override
    public void onClick(View v) {

        // find position
        final int position = (int) v.getTag();

        switch (v.getId()) {

            // popup menu
            case R.id.menuBtn:
                showPopup(v, position);
                break;

        }

    }

    /**
     * position is final so the menu listener can forward it; both menu items return true even when
     * there is no callback.
     */
    private void showPopup(View menuBtn, final int position) {

        // define listener
        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.menu_delete:
                        if (mCallback != null)
                            mCallback.onRemove(NotesListAdapter.this, position);
                        break;

                    case R.id.menu_edit:
                        if (mCallback != null)
                            mCallback.onEdit(NotesListAdapter.this, position);
                        break;

                }

                // return true for consume touch
                return true;
            }
        };

        // show popup
        Utils.showPopupMenu(getContext(), R.menu.member_popup, menuBtn, listener);

    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss"; the output pattern depends on whether the date is today, the
     * day before today in the same year, another day this year, or another year.
     */
    private String getDateTime(String s) {
        try {
            Date date = mInDateFormat.parse(s);
            mCaseCalendar.setTime(date);

            int nowDay = mNowCalendar.get(Calendar.DAY_OF_MONTH);
            int nowMonth = mNowCalendar.get(Calendar.MONTH);
            int caseDay = mCaseCalendar.get(Calendar.DAY_OF_MONTH);
            int caseMonth = mCaseCalendar.get(Calendar.MONTH);

            if (mCaseCalendar.get(Calendar.YEAR) == mNowCalendar.get(Calendar.YEAR)) {
                if (caseMonth == nowMonth &&
                    caseDay == nowDay) {
                    mOutDateFormat.applyPattern(getContext().getString(R.string.today_in_label));
                    return mOutDateFormat.format(date);
                } else if (mCaseCalendar.get(Calendar.DAY_OF_YEAR) == mNowCalendar.get(Calendar.DAY_OF_YEAR) - 1) {
                    mOutDateFormat.applyPattern(getContext().getString(R.string.yesterday_in_label));
                    return mOutDateFormat.format(date);
                } else {
                    mOutDateFormat.applyPattern(getContext().getString(R.string.this_year_in_label));
                    return mOutDateFormat.format(date);
                }

            } else {
                mOutDateFormat.applyPattern(getContext().getString(R.string.last_year_in_label));
                return mOutDateFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException; the input string is then shown unchanged.
        return s;
    }

    // generator
    public static NotesListAdapter getAdapter(Context context, IAdapterCallback callback) {

        // Returns null when context is null.
        NotesListAdapter adapter = null;

        // check context
        if (context != null) {

            // create adapter
            adapter = new NotesListAdapter(context, callback, R.layout.notes_list_item_v2);

        }

        return adapter;

    }


}

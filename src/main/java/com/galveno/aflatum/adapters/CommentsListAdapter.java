/*
 * Lists comments on a document as threads: a comment with parentId 0 starts a thread, and its
 * replies carry that comment's id as parentId and follow it in order. Rows draw connecting lines
 * within a thread, show a reply button at each thread's end and highlight the selected thread.
 * Meanwhile updateCircle places one clickable circle marker per thread start into a separate
 * frame, positioned from the comment's percent coordinates and page number. Clicks on rows or
 * circles change the selection, which refreshes both list and markers and reports to the callback;
 * remove and reply buttons are forwarded to the callback with their row position.
 */
package com.galveno.aflatum.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.FileCommentInfo;
import com.galveno.aflatum.engine.IAdapterCallback;
import com.galveno.aflatum.engine.MyDateFormatSymbols;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

public class CommentsListAdapter extends ArrayAdapter<FileCommentInfo> implements View.OnClickListener {

	private IAdapterCallback mCallback;

	private int mResource, mSelectedPos = 0;

	public static final int ID_CIRCLE = 10;

	private Calendar nowCalendar, commentCalendar;
	private SimpleDateFormat inSdf, outSdf;

	private ViewGroup mFrameCircle;
	/**
	 * Page width and height in unscaled units, kept between updateCircle calls; only positive
	 * values replace them.
	 */
	private float mScale, mWidth, mHeight;
	private PointF mTranslate;
	
	public void setFrameCircle(ViewGroup frameCircle) {
		mFrameCircle = frameCircle;
	}

	public void setScale(float val) {
		mScale = val;
	}
	public void setTranslate(PointF val) {
		mTranslate = val;
	}

	public CommentsListAdapter(Context context, IAdapterCallback callback, int resource) {
		super(context, resource, new ArrayList<FileCommentInfo>());
		mCallback = callback;
		mResource = resource;
		// inSdf parses stored dates using US rules; outSdf shows them with the custom month names
		// and gets a new pattern for every row.
		inSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		outSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		outSdf.setDateFormatSymbols(new MyDateFormatSymbols(context, R.array.notes_months));
		nowCalendar = Calendar.getInstance();
		commentCalendar = Calendar.getInstance();
		nowCalendar.setTime(new Date());
	}

	/**
	 * With isRemoveChilds set on a thread start, every reply pointing to its id is removed before
	 * the comment itself. Markers are then redrawn from the stored frame, scale and offset.
	 */
	public void remove(int pos, boolean isRemoveChilds) {
		FileCommentInfo info = getItem(pos);
		if (isRemoveChilds && info.parentId == 0) {
			int parentId = info.id;
			int i = 0;
			while (i < getCount()) {
				FileCommentInfo tmpInfo = getItem(i);
				if (tmpInfo.parentId == parentId) {
					// the next item shifts into index i, so do not advance
					remove(tmpInfo);
					continue;
				}
				i++;
			}
		}
		remove(info);
		updateCircle(null, 0, null, 0, 0);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {
		super.clear();
		removeCircle();
	}

	public void setSelected(int pos) {
		mSelectedPos = pos;
		notifyDataSetChanged();
		// Markers are redrawn after the list so that the newly selected thread start gets the
		// new-circle drawable.
		updateCircle(null, 0, null, 0, 0);
		if (mCallback != null) mCallback.onEdit(this, mSelectedPos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = View.inflate(getContext(), mResource, null);
		convertView.setOnClickListener(this);

		FileCommentInfo aInfo = getItem(position);

		View view = convertView.findViewById(R.id.removeBtn);
		view.setTag(position);
		view.setOnClickListener(this);

		TextView userNameView = (TextView)convertView.findViewById(R.id.userName);
		userNameView.setText(new StringBuilder(aInfo.userName).append(" ").append(aInfo.userSurname));

		View lineUp = convertView.findViewById(R.id.lineUp);
		lineUp.setVisibility(View.VISIBLE);

		View lineDownView = convertView.findViewById(R.id.lineDown);
		lineDownView.setVisibility(View.VISIBLE);

		// If parsing fails, the stored string is shown unchanged. Otherwise the comment's year is
		// compared with the time the adapter was created, which chooses between the this-year and
		// other-year patterns.
		String comDate = aInfo.dateAdd;
		try {
			Date date = inSdf.parse(comDate);
			commentCalendar.setTime(date);
			if (commentCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) {
				outSdf.applyPattern(getContext().getString(R.string.comment_this_year_in_label));
			} else {
				outSdf.applyPattern(getContext().getString(R.string.comment_last_year_in_label));
			}
			comDate = outSdf.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		TextView txtView = (TextView)convertView.findViewById(R.id.commentDate);
		txtView.setText(comDate);

		txtView = (TextView)convertView.findViewById(R.id.commentText);
		txtView.setText(aInfo.text);

		view = convertView.findViewById(R.id.answerBtn);
		view.setTag(position);
		view.setVisibility(View.GONE);
		view.setOnClickListener(this);

		View divider = convertView.findViewById(R.id.divider);

		// A thread start has no row above it to connect to.
		if (aInfo.parentId == 0) lineUp.setVisibility(View.INVISIBLE);

		// The row's tag is its parent position, so a click on the row itself makes onClick select
		// that position.
		convertView.setTag(aInfo.parentPos);

		// A row is the last of its thread when the next row starts a new thread or when there is
		// no next row. In either case the reply button and divider appear and the line down is
		// hidden.
		if (position + 1 < getCount()) {
			FileCommentInfo nextInfo = getItem(position + 1);
			if (nextInfo.parentId == 0) {
				view.setVisibility(View.VISIBLE);
				lineDownView.setVisibility(View.INVISIBLE);
			}
		} else if (position + 1 == getCount()) {
			view.setVisibility(View.VISIBLE);
			lineDownView.setVisibility(View.INVISIBLE);
		}
		divider.setVisibility(view.getVisibility());

		// The highlight covers the selected row and the replies of the selected comment. The bound
		// check keeps getItem in range when the selection index is past the end after removals.
		if (position == mSelectedPos || (mSelectedPos < getCount() && getItem(mSelectedPos).id == aInfo.parentId)) {
			convertView.setBackgroundColor(Utils.getColor(getContext().getResources(), R.color.comment_selected));
			lineUp.setVisibility(View.INVISIBLE);
			lineDownView.setVisibility(View.INVISIBLE);
			if (aInfo.parentId == 0) userNameView.setTypeface(null,  Typeface.BOLD);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
			userNameView.setTypeface(null,  Typeface.NORMAL);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Each view given this listener carries an Integer tag: buttons and circles hold their
		// position, and rows hold their parent position.
		int pos = (Integer)v.getTag();
		switch (v.getId()) {
		case ID_CIRCLE:
		case R.id.commentItem:
			setSelected(pos);
			break;
		case R.id.removeBtn:
			if (mCallback != null) mCallback.onRemove(this, pos);
			break;
		case R.id.answerBtn:
			if (mCallback != null) mCallback.onSend(this, pos);
			break;
		}
	}

	public void removeCircle() {
		if (mFrameCircle == null) return;
		// Walks backwards so that removing a child does not shift the indices still to visit.
		for (int j = mFrameCircle.getChildCount() - 1; j >= 0; j--) {
			View view = mFrameCircle.getChildAt(j);
			if (view.getId() == ID_CIRCLE) {
				mFrameCircle.removeViewAt(j);
			}
		}
	}

	/**
	 * Zero, negative or null arguments keep the values stored earlier, so the frame and translate
	 * must come from an earlier call before other methods pass null. Example: width 1000, height
	 * 1400, scale 0.5, translate (10, 20), xAxis 50, yAxis 25 and pageNum 2 give x = 5 × 50 + 10 =
	 * 260 and y = 7 × 25 + 20 + 700 = 895.
	 */
	public void updateCircle(ViewGroup frameView, float scale, PointF translate, float width, float height) {
		if (frameView != null) setFrameCircle(frameView);
		if (scale > 0) setScale(scale);
		if (translate != null) setTranslate(translate);
		if (width > 0) mWidth = width;
		if (height > 0) mHeight = height;

		removeCircle();

		if (getCount() > 0) {
			for (int i = 0; i < getCount(); i++) {
				FileCommentInfo aInfo = getItem(i);
				if (aInfo.parentId == 0) {
					// Pages are stacked vertically, so each page before the comment's page adds
					// one scaled page height.
					float pageOffset = aInfo.pageNum > 1 ? mHeight * mScale * (aInfo.pageNum - 1) : 0;
					drawCircle(i, i == mSelectedPos, mWidth * mScale / 100 * aInfo.xAxis + mTranslate.x, mHeight * mScale / 100 * aInfo.yAxis + mTranslate.y + pageOffset);
				}
			}
		}
	}

	/**
	 * Draws a 40 dp square whose centre lands on (posX, posY), since half the size is subtracted
	 * from each coordinate. A negative pos gives a marker with no click listener. The frame must
	 * already be set.
	 */
	public View drawCircle(int pos, boolean isNew, float posX, float posY) {
		View img = new View(getContext());
		img.setId(ID_CIRCLE);
		if (isNew) img.setBackgroundResource(R.drawable.comment_new_circle);
		else img.setBackgroundResource(R.drawable.comment_circle);
		img.setTag(pos);
		if (pos >= 0) img.setOnClickListener(this);
		int size2dp = Utils.dipToPix(40, getContext());
		int diff = size2dp / 2;
		mFrameCircle.addView(img, size2dp, size2dp);
		img.setX(posX - diff);
		img.setY(posY - diff);
		return img;
	}

	/**
	 * Returns null when no context is available, so callers must check the result.
	 */
	public static CommentsListAdapter getAdapter(Context context, IAdapterCallback callback) {
		if (context == null) return null;
		return new CommentsListAdapter(context, callback, R.layout.comment_list_item);
	}
}

/*
 * A SlidingDrawer whose handle shows one of two things: a one-week strip of day numbers while
 * closed, or a month title with previous and next buttons and a 6 by 7 day grid with event markers
 * while open. The constructors keep their own copies of orientation and top offset for onMeasure.
 * onFinishInflate fixes mCalendar to today at midnight, records today's year, week and timestamp,
 * registers the drawer as its own open and close listener, and builds the handle. Every open or
 * close rebuilds the handle through updateHandle, which replaces the handle's second child. Handle
 * descendants tagged "click_intercepted" receive their own touches instead of starting a drag. Day
 * cells report clicks through onClick to the OnDateClickListener, passing the cell's midnight
 * timestamp.
 */
package com.galveno.aflatum.sliding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galveno.aflatum.R;
import com.galveno.aflatum.engine.EventInfo;
import com.galveno.aflatum.provider.CalendarProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.pelvomex.utils.Utils;

/**
 * Расширенный SlidingDrawer и позволяющий работать с кликабельными элементами
 * на хэндле. Используется для виджета календарика(Slidingdrawer).
 */
public class CalendarSlidingDrawer extends SlidingDrawer
				implements View.OnClickListener,
					SlidingDrawer.OnDrawerOpenListener,
					SlidingDrawer.OnDrawerCloseListener {

	/** Тэг интерсепта. */
	private static final String TAG_CLICK_INTERCEPTED = "click_intercepted";
	
	/** Количество строк в календарике. */
	private static final int ROWS_COUNT = 6;
	
	/** Количество столбцов в календарике. */
	private static final int COLUMNS_COUNT = 7;

	/** The android: attributes read again here, in ascending id order as obtainStyledAttributes needs. */
	private static final int[] DRAWER_ATTRS = {android.R.attr.orientation, android.R.attr.topOffset};

	/** Ориентация шторки. */
	private boolean mVertical;

	/** Верхний отступ. */
	private int mTopOffset;
	
	/** Текущий год. */
	private int mCurrentYear;
	
	/** Текущая неделя. */
	private int mCurrentWeek;
	
	/** Текущий день. */
	private long mCurrentDay;

	/** ViewGroup содержащая хэндл. */
	private ViewGroup mHandleLayout;

	/** Rect для определения таргет View. */
	private final Rect mHitRect = new Rect(); 
	
	/** Слушатель нажатия на дату. */
	private OnDateClickListener mDateClickListener;

	/** Объект Calendar. */
	private Calendar mCalendar = Calendar.getInstance();
	
	/**
	 * Констуктор.
	 * @param context контекст
	 * @param attrs аттрибуты
	 * @param defStyle дефолтный стиль
	 */
	public CalendarSlidingDrawer(final Context context,
			final AttributeSet attrs,
			final int defStyle) {

		// The superclass reads its own attributes, but onMeasure below needs orientation and top
		// offset, so they are read again into fields.
		super(context, attrs, defStyle);

		// Index 0 is orientation and index 1 is topOffset, matching the order of DRAWER_ATTRS.
		// Missing values default to vertical and 0 px.
		final TypedArray a = context.obtainStyledAttributes(attrs, DRAWER_ATTRS, defStyle, 0);
		final int orient = a.getInt(0, ORIENTATION_VERTICAL);
		mTopOffset = (int) a.getDimension(1, 0);
		// The array is recycled only after both values are read, because it cannot be read once
		// recycled.
		a.recycle();
		mVertical = (orient == ORIENTATION_VERTICAL);
	}

	/**
	 * Конструктор.
	 * @param context контекст
	 * @param attrs аттрибуты
	 */
	public CalendarSlidingDrawer(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		
		// Same reading as the three-argument constructor, without a default style.
		final TypedArray a = context.obtainStyledAttributes(attrs, DRAWER_ATTRS);
		final int orient = a.getInt(0, ORIENTATION_VERTICAL);
		mTopOffset = (int) a.getDimension(1, 0);
		a.recycle();
		mVertical = (orient == ORIENTATION_VERTICAL);
	}

	/**
	 * @param listener слушатель нажатия на дату
	 */
	public void setOnDateClickListener(final OnDateClickListener listener) {
		// A null listener is allowed; date clicks are then ignored in onClick.
		mDateClickListener = listener;
	}

	/**
	 * The content gets the space left after the handle and the offset along the sliding axis. The
	 * drawer reports handle plus offset plus content along that axis, and the larger of handle and
	 * content across it. Example, vertical: a height spec of 800 with a 100 px handle and a 20 px
	 * offset measures the content at 680 in the same mode, then reports 120 plus the content's
	 * measured height.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		int widthSpecSize;
		int heightSpecSize;

		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Both sizes are derived by subtracting from the spec size, which has no meaning in
		// UNSPECIFIED mode, so such a parent causes an exception.
		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED "
					+ "dimensions");
		}

		final View handle = getHandle();
		final View content = getContent();
		// The handle is measured first because its measured size is subtracted below.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (mVertical) {
			final int height = heightSpecSize - handle.getMeasuredHeight()
				- mTopOffset;

			content.measure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(height, heightSpecMode));
			heightSpecSize = handle.getMeasuredHeight()
				+ mTopOffset + content.getMeasuredHeight();
			widthSpecSize = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > widthSpecSize) {
				widthSpecSize = handle.getMeasuredWidth();
			}
		} else {
			// In horizontal mode the top offset is taken from the width instead of the height.
			final int width = widthSpecSize - handle.getMeasuredWidth()
				- mTopOffset;
			getContent().measure(MeasureSpec.makeMeasureSpec(width,
					widthSpecMode), heightMeasureSpec);
			widthSpecSize = handle.getMeasuredWidth() + mTopOffset
				+ content.getMeasuredWidth();
			heightSpecSize = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > heightSpecSize) {
				heightSpecSize = handle.getMeasuredHeight();
			}
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In the layout editor the calendar, provider and listener setup are skipped entirely.
		if (!isInEditMode()) {
			mCalendar.setTime(new Date());
			// Weeks are counted from Monday, as the grid shows them, whatever the locale.
			mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			// Today is reduced to 00:00:00.000 so that mCurrentDay can equal a grid cell's
			// timestamp exactly. drawMonth builds those timestamps the same way, and the highlight
			// check for today is a plain equality.
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.clear(Calendar.MINUTE);
			mCalendar.clear(Calendar.SECOND);
			mCalendar.clear(Calendar.MILLISECOND);
			
			mCurrentYear = mCalendar.get(Calendar.YEAR);
			// The week number is taken with Monday as the first day, the same rule drawMonth uses.
			// This lets the current-week colour compare year and week directly.
			mCurrentWeek = mCalendar.get(Calendar.WEEK_OF_YEAR);
			// These three "current" values are set only here. Month navigation moves mCalendar but
			// never changes them, so today's highlight stays correct in any displayed month.
			mCurrentDay = mCalendar.getTimeInMillis();
			
			setOnDrawerOpenListener(this);
			setOnDrawerCloseListener(this);
			
			// The handle must be a ViewGroup, otherwise the cast throws. Its first child is
			// permanent, and updateHandle adds the second.
			mHandleLayout = (ViewGroup) getHandle();
			updateHandle();
		}

	}

	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		// Когда окно становится видимым, закрываем шторку.
		if (visibility == View.VISIBLE) {
			// Each time the window becomes visible, the drawer returns to the closed state with
			// the week strip.
			close();
		}
	}

	@Override
	public void onDrawerOpened() {
		// Opening switches the handle to the month title and grid. Closing switches it back to the
		// week strip.
		updateHandle();
	}

	@Override
	public void onDrawerClosed() {
		updateHandle();
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event) {
		boolean intercept = false;

		// A disabled drawer never intercepts, so neither dragging nor child clicks are blocked by
		// it.
		if (isEnabled()) {
			if (mHandleLayout != null) {

				/*
				 *  Проверяем не нажал ли пользователь на кликабельный
				 *  элемент (а не на пустое место хэндла). Если да,
				 *  не перехватываем нажатие и не даем возможность
				 *  двигать шторку.
				 */
				final int x = (int) (event.getX() - mHandleLayout.getLeft());
				// Touch coordinates are shifted into the handle's own coordinate space, where its
				// children's hit rects are expressed.
				final int y = (int) (event.getY() - mHandleLayout.getTop());
				// Returning false leaves the touch with the tagged view, so its click fires and
				// the drawer does not start dragging.
				if (isAnyClickableChildHit(mHandleLayout, x, y)) {
					return intercept;
				}

			}

			// Touches outside tagged views fall back to SlidingDrawer's own drag and tap handling.
			intercept = super.onInterceptTouchEvent(event);
		}

		return intercept;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.weekdayMoLayout: 
			case R.id.weekdayMoLabel:
			case R.id.weekdayTuLayout:
			case R.id.weekdayTuLabel:
			case R.id.weekdayWeLayout:
			case R.id.weekdayWeLabel:
			case R.id.weekdayThLayout:
			case R.id.weekdayThLabel:
			case R.id.weekdayFrLayout:
			case R.id.weekdayFrLabel:
			case R.id.weekdaySaLayout:
			case R.id.weekdaySaLabel:
			case R.id.weekdaySuLayout:
			case R.id.weekdaySuLabel:
				// Clicks on the weekday strip are consumed here and never reach the date listener
				// in the default branch.
				break;
	
			case R.id.prevMonthButton:
				// Calendar.add keeps the year consistent when crossing January. The day of month
				// is irrelevant here because drawMonth resets it to 1.
				mCalendar.add(Calendar.MONTH, -1);
				
				updateMonthTitle();
				drawMonth();
				break;
			case R.id.nextMonthButton:
				mCalendar.add(Calendar.MONTH, 1);
				
				updateMonthTitle();
				drawMonth();
				break;
			default:
				// Day cells have their ids replaced in drawMonth by 1 to 42 (COLUMNS_COUNT *
				// ROWS_COUNT). This range check is what identifies a click as a day click. The tag
				// holds the cell's midnight timestamp as a Long.
				if (mDateClickListener != null
						&& v.getId() >= 0
						&& v.getId() <= COLUMNS_COUNT * ROWS_COUNT) {
					mDateClickListener.onDateClick((Long) v.getTag());
				}
				break;
		}
	}

	/**
	 * Обновляет содержимое хэндла шторки.
	 */
	public void updateHandle() {
		
		// Before onFinishInflate sets mHandleLayout, and in the layout editor, there is nothing to
		// rebuild.
		if (isInEditMode() || mHandleLayout == null) {
			return;
		}
		
		// The handle keeps its first child. The second child is the strip or title added by the
		// previous rebuild, and it is removed so only one remains.
		if (mHandleLayout.getChildCount() > 1) {
			mHandleLayout.removeViewAt(1);
		}
		
		if (isOpened()) {
			drawMonthTitle();
			drawMonth();
		} else {
			drawOneWeek();
		}
	}
	
	/**
	 * Рисует заголовок календаря приклыта шторке.
	 */
	private void drawOneWeek() {
		// Inflating with the handle as root appends the strip as its last child. The findViewById
		// lookups below search the whole handle.
		View.inflate(getContext(), R.layout.calendar_one_week, mHandleLayout);

		// A separate calendar on the real current date is used, so the strip shows this week
		// whatever month mCalendar has been moved to.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Today's weekday is captured before the calendar moves to Monday; it selects which column
		// is coloured as today.
		final int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		
		// This picks the Monday of today's week, weeks counted from Monday as the strip shows
		// them, whatever the locale's first day of the week.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// With Monday as the first day, setting MONDAY moves back within the same week. Example:
		// if today is Sunday the 14th, the strip starts at Monday the 8th and ends at Sunday the
		// 14th.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		
		View layout = mHandleLayout.findViewById(R.id.weekdayMoLayout);
		TextView label = (TextView) layout.findViewById(
				R.id.weekdayMoNameLabel);
		// The weekday name and the day number both use the current-day colour when the column
		// matches today, and their normal colours otherwise.
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.MONDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdayMoLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.MONDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));

		// Adding to DAY_OF_MONTH rolls into the next month. Example: Monday the 29th of a 30-day
		// month is followed by Tuesday the 30th and Wednesday the 1st.
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		layout = mHandleLayout.findViewById(R.id.weekdayTuLayout);
		label = (TextView) layout.findViewById(R.id.weekdayTuNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.TUESDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdayTuLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.TUESDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		layout = mHandleLayout.findViewById(R.id.weekdayWeLayout);
		label = (TextView) layout.findViewById(R.id.weekdayWeNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.WEDNESDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdayWeLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.WEDNESDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));

		calendar.add(Calendar.DAY_OF_MONTH, 1);

		layout = mHandleLayout.findViewById(R.id.weekdayThLayout);
		label = (TextView) layout.findViewById(R.id.weekdayThNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.THURSDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdayThLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.THURSDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));

		calendar.add(Calendar.DAY_OF_MONTH, 1);

		layout = mHandleLayout.findViewById(R.id.weekdayFrLayout);
		label = (TextView) layout.findViewById(R.id.weekdayFrNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.FRIDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdayFrLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.FRIDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));

		calendar.add(Calendar.DAY_OF_MONTH, 1);

		layout = mHandleLayout.findViewById(R.id.weekdaySaLayout);
		label = (TextView) layout.findViewById(R.id.weekdaySaNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.SATURDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdaySaLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.SATURDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));

		calendar.add(Calendar.DAY_OF_MONTH, 1);

		layout = mHandleLayout.findViewById(R.id.weekdaySuLayout);
		label = (TextView) layout.findViewById(R.id.weekdaySuNameLabel);
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.SUNDAY
					? R.color.event_current_weekday
					: R.color.event_weekday_name));
		label = (TextView) layout.findViewById(R.id.weekdaySuLabel);
		label.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
		label.setTextColor(Utils.getColor(getResources(),
				currentDayOfWeek == Calendar.SUNDAY 
					? R.color.event_current_weekday
					: R.color.event_weekday_value));
	}

	/**
	 * Рисует заголовок месяца при открытой шторке.
	 */
	private void drawMonthTitle() {
		// The title is appended to the handle, and both arrow buttons route clicks to onClick,
		// which moves mCalendar by one month.
		View.inflate(getContext(), R.layout.calendar_month_title, mHandleLayout);
		
		final View prevMonthButton = mHandleLayout.findViewById(
				R.id.prevMonthButton);
		prevMonthButton.setOnClickListener(this);
		updateMonthTitle();
		final View nextMonthButton = mHandleLayout.findViewById(
				R.id.nextMonthButton);
		nextMonthButton.setOnClickListener(this);
	}
	
	private void updateMonthTitle() {
		// The label is formatted from mCalendar with a pattern from resources in the default
		// locale, so it follows month navigation.
		final SimpleDateFormat sf = new SimpleDateFormat(getContext()
				.getString(R.string.calendar_month_datetime_format),
				Locale.getDefault());
		final TextView label = (TextView) mHandleLayout.findViewById(
				R.id.monthNameLabel);
		label.setText(sf.format(mCalendar.getTime()));
	}
	
	/**
	 * Рисует месяц в шторке.
	 */
	@SuppressLint("InlinedApi")
	private void drawMonth() {
		final Context context = getContext();
		
		// Загружаем заранее цвета
		final int red = Utils.getColor(getResources(), R.color.primary);
		final int gray = Utils.getColor(getResources(),
				R.color.calendar_day_other);
		final int blue = Utils.getColor(getResources(),
				R.color.calendar_day_current_week);

		// The table is looked up from the drawer itself, so it may sit anywhere under the handle
		// or the content.
		final TableLayout tableLayout
			= (TableLayout) findViewById(R.id.monthTableLayout);
		final int childCount = tableLayout.getChildCount();
		// The first two children of the table are kept. Every row added by an earlier drawMonth
		// call is removed before the new rows are added.
		tableLayout.removeViews(2, childCount - 2);

		/*
		 *  Рисуем числа начиная с понедельника.
		 */
		final int padding = getResources().getDimensionPixelSize(
				R.dimen.window_half_padding);
		
		final Calendar calendar = Calendar.getInstance();
		// A copy is used so that walking through the grid leaves mCalendar on the displayed month.
		calendar.setTime(mCalendar.getTime());

		// Ставим время в 00:00:00:000
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);

		// Получаем первый день месяца.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// The displayed month is saved here so that cells from neighbouring months can be greyed
		// below.
		final int month = calendar.get(Calendar.MONTH);

		final long monthBeginDate = calendar.getTimeInMillis();
		
		// Получаем время начала и конца месяца
		calendar.add(Calendar.MONTH, 1);
		// Stepping to the 1st of the next month and then back 1 ms gives 23:59:59.999 on the
		// month's last day, the inclusive upper bound of the event query.
		calendar.add(Calendar.MILLISECOND, -1);
		final long monthEndDate = calendar.getTimeInMillis();
		
		// Ставим начало отсчета с понедельника
		calendar.setTimeInMillis(monthBeginDate);
		// The grid starts on the Monday of the week containing the 1st, which may fall in the
		// previous month; weeks are counted from Monday, also for the current week's colour.
		calendar.setFirstDayOfWeek(Calendar.MONDAY);
		// Example: if the 1st is a Wednesday, the grid starts two days earlier, on the Monday from
		// the previous month.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		// Получаем список событий в этом месяце
		final List<EventInfo> eventSources = CalendarProvider.getEventList(
				getContext(), monthBeginDate, monthEndDate);
		
		// ROWS_COUNT (6) table rows of COLUMNS_COUNT (7) cells give 42 days, with dayId running
		// from 1 to 42.
		int dayId = 0;
		// Six rows of seven cells always give 42 days, even when the month spans only four or five
		// weeks. The extra cells come from neighbouring months.
		for (int i = 0; i < ROWS_COUNT; i++) {
			final TableRow tr = new TableRow(context);
			tr.setPadding(padding, padding, padding, padding);
			
			for (int j = 0; j < COLUMNS_COUNT; j++) {
				// dayId is incremented before use, so the first cell gets id 1 and the last gets
				// 42.
				dayId++;
				
				boolean hasEvent = false;
				final long currentDateMillis = calendar.getTimeInMillis();
				final int day = calendar.get(Calendar.DAY_OF_MONTH);

				// Создаём ячейку дня
				final View v = View.inflate(context,
						R.layout.calendar_day_item, null);
				
				// Есть ли событие, попадающее на этот день
				checkEvent:
				if (eventSources != null && !eventSources.isEmpty()) {
					final long dayBegin = currentDateMillis;
					// A day is taken as 86,400,000 ms minus 1. An event counts if it starts in the
					// day, ends in the day, or covers the whole day. Example: an event running
					// from 22:00 the day before to 01:00 matches through its end.
					final long dayEnd = currentDateMillis + 24 * 60 * 60 * 1000 - 1;
					
					for (final EventInfo event : eventSources) {
						if (event.dateStart >= dayBegin && event.dateStart <= dayEnd
								|| event.dateEnd >= dayBegin && event.dateEnd <= dayEnd
								|| event.dateStart < dayBegin && event.dateEnd > dayEnd) {
							hasEvent = true;
							// The labelled break leaves the whole check as soon as one event
							// matches.
							break checkEvent;
						}
					}
				}
				
				View image = v.findViewById(R.id.ovalImage);
				// INVISIBLE instead of GONE keeps the marker's space, so cells with and without
				// events stay the same size.
				image.setVisibility(hasEvent ? View.VISIBLE : View.INVISIBLE);
				
				TextView tv = (TextView) v.findViewById(R.id.dayLabel);
				// The inflated id is replaced with 1 to 42, which is what onClick tests for. The
				// timestamp is autoboxed to a Long tag for onDateClick.
				tv.setId(dayId);
				tv.setTag(currentDateMillis);
				tv.setOnClickListener(this);

				tv.setText(String.valueOf(day));

				// Ставим цвет для текущей даты
				if (mCurrentDay == currentDateMillis) {
					tv.setTextColor(red);
				} else 
				// Ставим цвет для элементов текущей недели
				if (mCurrentYear == calendar.get(Calendar.YEAR)
						&& mCurrentWeek == calendar.get(Calendar.WEEK_OF_YEAR)) {
					tv.setTextColor(blue);
				}
				
				// Ставим цвет для дней не из отображаемого месяца
				if (month != calendar.get(Calendar.MONTH)) {
					tv.setTextColor(gray);
				}
				
				tr.addView(v);

				// Each cell advances the copy by one day, so the next row continues from the next
				// Monday.
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			tableLayout.addView(tr);
		}
	}
	
	/**
	 * Проверяет возможность использования target View для 
	 * нажатия (является ли таран view кпликабельным). 
	 * @param vg viewGroup для проверки
	 * @param x координата нажатия X
	 * @param y координата нажатия Y
	 * @return true если возможно нажатие на View
	 */
	private boolean isAnyClickableChildHit(final ViewGroup vg, 
			final int x, final int y) {

		// The search is depth-first through all descendants and stops at the first tagged view
		// whose hit rect contains the point. Untagged groups are still searched.
		for (int i = 0; i < vg.getChildCount(); i++) {
			final View v = vg.getChildAt(i);

			if (TAG_CLICK_INTERCEPTED.equals(v.getTag())) {
				v.getHitRect(mHitRect);

				if (mHitRect.contains(x, y)) {
					return true;
				}
			}
			
			if (v instanceof ViewGroup) {
				if ((isAnyClickableChildHit((ViewGroup) v, x, y))) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * This class itself only calls onDateClick, when a day cell is clicked.
	 */
	public static interface OnDateClickListener {
		boolean hasEventOnDate(long dateMillis);
		void onDateClick(long dateMillis);
	}
}

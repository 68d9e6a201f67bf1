/*
 * Builds a three-wheel year, month and day picker from LoopView widgets inflated from a layout,
 * with years running from a hundred years before the current year up to it. The years, months and
 * days string lists back the wheels and are rebuilt in place. Each selected*Index field is a
 * position in its list and is shared between the rebuild methods, the wheel listeners and
 * setSelectedItem. A year change rebuilds months and then days, and a month change rebuilds days;
 * each rebuild tries to keep the previous selection's text. Lists must be filled before indices
 * are searched, and the wheels must be found before listeners or positions are set.
 */
package com.lanvofen.android.ferace.view.datepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.hoinnet.android.cmcc.wear.R;
import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatePicker extends LinearLayout {

	/*
	 * 时间选取范围设置
	 */

	private LoopView month_view; // 月
	private LoopView day_view; // 日

	/**
	 * Wheel item texts: years holds plain numbers, while months and days are zero-padded by
	 * fillZero; the change methods clear and refill these same list objects.
	 */
	private ArrayList<String> years = new ArrayList<String>();
	private ArrayList<String> months = new ArrayList<String>(); // 月容器
	private ArrayList<String> days = new ArrayList<String>(); // 日容器

	/**
	 * Positions in years, months and days, not the year, month or day values; the change methods
	 * carry them across rebuilds and the listeners overwrite them.
	 */
	private int selectedYearIndex = 0; // 当前年位置
	private int selectedMonthIndex = 0; // 当前月位置
	private int selectedDayIndex = 0; // 当前日位置
	private int startYear = 1099; // 起始年
	private int startMonth = 1; // 起始月
	private int startDay = 1; // 起始日
	private int endYear = 2099; // 结束年
	private int endMonth = 12; // 结束月
	private int endDay = 31; // 结束日

	/**
	 * Today's month and day, set in initTimePicker; curMonth caps the month list only when
	 * startYear equals endYear.
	 */
	private int curMonth; // 当前月
	private int curDay; // 当前日

	/**
	 * Becomes true once the layout listener sees the year wheel at selectedYearIndex, after which
	 * the listener stops repositioning wheels.
	 */
	private boolean isInit; // 是否已加载
	private LoopView years_view;
	/*
	 * 初始化
	 */
	public DatePicker(Context context) {
		super(context);
		initTimePicker(context);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTimePicker(context);
	}

	@SuppressLint("NewApi")
	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTimePicker(context);
	}

	private void initTimePicker(Context context) {
		// The layout must hold the three LoopView ids looked up in initFirstSelected, which runs
		// after this addView so findViewById can reach them.
		View view = inflate(context, R.layout.layout_datepicker, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The range ends at the current year and starts 100 years earlier, so years gets 101
		// ascending entries; initYearData must run before initFirstSelected, which searches that
		// list.
		Calendar c = Calendar.getInstance();
		endYear = c.get(Calendar.YEAR);
		curMonth = c.get(Calendar.MONTH) + 1;
		curDay = c.get(Calendar.DATE);
		startYear = endYear - 100;
		initYearData();
		initFirstSelected();
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Reapplies the three stored positions on every layout pass until the year
						// wheel already reports selectedYearIndex; the matching pass still sets
						// them once more, and later passes change nothing.
						if (!isInit) {
							if (years_view.getSelectedItem() == selectedYearIndex) {
								isInit = true;
							}
							years_view.setCurrentPosition(selectedYearIndex);
							month_view.setCurrentPosition(selectedMonthIndex);
							day_view.setCurrentPosition(selectedDayIndex);
						}
					}
				});
	}

	private void initFirstSelected() {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;
		int curDay = c.get(Calendar.DATE);

		// Lists are built for today's year and month first so the searches below have data; the
		// indices the change methods set here are then replaced by the search results.
		changeMonthData(curYear);
		changeDayData(curYear, curMonth);
		selectedYearIndex = findItemIndex(years, curYear);
		selectedMonthIndex = findItemIndex(months, curMonth);
		selectedDayIndex = findItemIndex(days, curDay);

		years_view = (LoopView) findViewById(R.id.years_view);
		month_view = (LoopView) findViewById(R.id.month_view);
		day_view = (LoopView) findViewById(R.id.day_view);

		years_view.setItems(years);
		years_view.setNotLoop();
		month_view.setItems(months);
		month_view.setNotLoop();
		day_view.setItems(days);
		day_view.setNotLoop();

		// On a year change, months are rebuilt for the new year and then days for the new year and
		// month; for example, leaving a leap year while February 29 (index 28) is chosen drops the
		// day to index 27.
		years_view.setListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int index) {
				selectedYearIndex = index;
				changeMonthData(Integer.parseInt(getYearString()));
				month_view.setItems(months);
				month_view.setCurrentPosition(selectedMonthIndex);
				changeDayData(Integer.parseInt(getYearString()),
						Integer.parseInt(getMonthString()));
				day_view.setItems(days);
				day_view.setCurrentPosition(selectedDayIndex);
			}
		});

		// The month list depends only on the year, so a month change rebuilds just the days.
		month_view.setListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int index) {
				selectedMonthIndex = index;
				changeDayData(Integer.parseInt(getYearString()),
						Integer.parseInt(getMonthString()));
				day_view.setItems(days);
				day_view.setCurrentPosition(selectedDayIndex);
			}
		});

		// Picking a day affects no other wheel, so only the index is stored.
		day_view.setListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(int index) {
				selectedDayIndex = index;
			}
		});
	}

	/*
	 * =================================API
	 * Function====================================
	 */

	/**
	 * 设置选中时间
	 */
	public void setSelectedItem(int selectedYear, int selectedMonth,
			int selectedDay) {

		// Both lists are rebuilt for the requested year and month before they are searched; a
		// value not found, such as a year outside the range, selects index 0.
		changeMonthData(selectedYear);
		changeDayData(selectedYear, selectedMonth);

		month_view.setItems(months);
		day_view.setItems(days);

		selectedYearIndex = findItemIndex(years, selectedYear);
		selectedMonthIndex = findItemIndex(months, selectedMonth);
		selectedDayIndex = findItemIndex(days, selectedDay);

		years_view.setCurrentPosition(selectedYearIndex);
		month_view.setCurrentPosition(selectedMonthIndex);
		day_view.setCurrentPosition(selectedDayIndex);
	}

	/**
	 * 查找具体子项在数组中的索引下标
	 */
	private int findItemIndex(ArrayList<String> items, int item) {
		// Binary search needs ascending numeric order. The comparator drops one leading zero from
		// each side and compares parsed numbers, so "07" matches 7, and text that fails to parse
		// compares as equal.
		int index = Collections.binarySearch(items, item, new Comparator<Object>() {

			@Override
			public int compare(Object arg0, Object arg1) {
				String item0 = arg0.toString();
				String item1 = arg1.toString();
				if (item0.startsWith("0")) {
					item0 = item0.substring(1);
				}
				if (item1.startsWith("0")) {
					item1 = item1.substring(1);
				}
				int temp = 0;
				try {
					temp = Integer.parseInt(item0) - Integer.parseInt(item1);
				} catch (Exception e) {

				}
				return temp;
			}
		});

		// binarySearch returns -(insertion point)-1 for a missing value, for example -1 for a
		// value below every item.
		if (index < 0) // 没找到时返回起始位置
			index = 0;
		return index;
	}

	/**
	 * 初始化年
	 */
	private void initYearData() {
		this.years.clear();

		// Ascending from startYear when it is earlier, descending when it is later, and a single
		// entry when they are equal.
		if (startYear == endYear) {
			this.years.add(String.valueOf(startYear));
		} else if (startYear < endYear) {
			for (int i = startYear; i <= endYear; i++) {
				this.years.add(String.valueOf(i));
			}
		} else {
			for (int i = startYear; i >= endYear; i--) {
				this.years.add(String.valueOf(i));
			}
		}
	}

	/**
	 * 改变月，根据年确定月
	 */
	private void changeMonthData(int selectedYear) {
		this.months.clear();

		// The check runs on every rebuild, so bad startMonth or endMonth values throw as soon as a
		// year is chosen.
		if (startMonth < 1 || endMonth < 1 || startMonth > 12 || endMonth > 12) {
			throw new IllegalArgumentException("Month out of range [1-12]");
		}

		// A one-year range counts down from today's month to startMonth; the start year runs
		// startMonth to endMonth, and other years run 1 to endMonth.
		if (startYear == endYear) {
			for (int i = curMonth; i >= startMonth; i--) {
				this.months.add(fillZero(i));
			}
		} else if (selectedYear == startYear) {
			for (int i = startMonth; i <= endMonth; i++) {
				this.months.add(fillZero(i));
			}
		} else {
			for (int i = 1; i <= endMonth; i++) {
				this.months.add(fillZero(i));
			}
		}

		// Keeps the month text at the old index if that index still fits, or else uses today's
		// month; if that text is absent, the first entry is chosen.
		String preSelectMonth;
		if (this.months.size() > selectedMonthIndex) {
			preSelectMonth = this.months.get(selectedMonthIndex);
		} else {
			preSelectMonth = fillZero(Calendar.getInstance().get(
					Calendar.MONTH) + 1); // 默认选中当前月份
		}
		int preSelectMonthIndex = this.months.indexOf(preSelectMonth);
		if (preSelectMonthIndex == -1) {
			preSelectMonthIndex = 0;
		}
		selectedMonthIndex = preSelectMonthIndex;
	}

	/**
	 * 改变日，根据年和月来确定日
	 */
	private void changeDayData(int selectedYear, int selectedMonth) {
		// The old day index is capped before the rebuild; for example, index 30 in a 28-day
		// February becomes 27.
		int eDay = calculateDaysInMonth(selectedYear, selectedMonth);

		if (selectedDayIndex >= eDay) {
			selectedDayIndex = eDay - 1;
		}

		this.days.clear();

		// Only the start month begins at startDay, and only a month that is both the start and the
		// end month stops at endDay; other months list 1 to eDay.
		if (selectedYear == startYear && selectedMonth == startMonth
				&& selectedYear == endYear && selectedMonth == endMonth) {
			for (int i = startDay; i <= endDay; i++) {
				this.days.add(fillZero(i));
			}
		} else if (selectedYear == startYear && selectedMonth == startMonth) {
			for (int i = startDay; i <= eDay; i++) {
				this.days.add(fillZero(i));
			}
		} else {
			for (int i = 1; i <= eDay; i++) {
				this.days.add(fillZero(i));
			}

		}

		// Keeps the same day text where possible. For example, index 30 ("31") checked against a
		// 30-day month is reduced above to the last day; an index still past the list falls back
		// to today's day or to index 0.
		String preSelectDay;
		if (this.days.size() > selectedDayIndex) {
			preSelectDay = this.days.get(selectedDayIndex);
		} else {
			preSelectDay = fillZero(Calendar.getInstance().get(Calendar.DATE)); // 默认选中当前日期
		}
		int preSelectDayIndex = this.days.indexOf(preSelectDay);
		if (preSelectDayIndex == -1) {
			preSelectDayIndex = 0;
		}
		selectedDayIndex = preSelectDayIndex;
	}

	/**
	 * 补零操作
	 */
	public String fillZero(int number) {
		// Pads single digits for the wheel text, so 5 gives "05" and 12 stays "12".
		return number < 10 ? "0" + number : "" + number;
	}

	/**
	 * 计算每月天数
	 */
	private int calculateDaysInMonth(int year, int month) {
		// Months are matched as text against the 31-day and 30-day lists. Anything else takes the
		// leap rule (divisible by 4 but not 100, or by 400), giving 2000 29 days and 1900 28 days,
		// while years of zero or below give 29.
		String[] bigMonths = { "1", "3", "5", "7", "8", "10", "12" };
		String[] littleMonths = { "4", "6", "9", "11" };

		List<String> bigList = Arrays.asList(bigMonths);
		List<String> littleList = Arrays.asList(littleMonths);

		if (bigList.contains(String.valueOf(month))) {
			return 31;
		} else if (littleList.contains(String.valueOf(month))) {
			return 30;
		} else {
			return year <= 0 ? 29 : (year % 4 == 0 && year % 100 != 0)
					|| (year % 400 == 0) ? 29 : 28;
		}
	}

	/*
	 * ==================年月日的获取================
	 */

	public int getYear() {
		// These three getters return wheel positions, not year, month or day numbers; the *String
		// getters give the texts.
		return this.years_view.getSelectedItem();
	}

	public int getMonth() {
		return this.month_view.getSelectedItem();
	}

	public int getDay() {
		return this.day_view.getSelectedItem();
	}

	public String getYearString() {
		// Reads the years entry at the wheel's position without capping it, unlike the month and
		// day getters.
		return this.years.get(this.years_view.getSelectedItem());
	}

	public String getMonthString() {
		int temp = this.month_view.getSelectedItem();
		// 月份变更时确保不越界
		if (temp >= months.size()) {
			temp = months.size() - 1;
		}
		return this.months.get(temp);
	}

	public String getDayString() {
		int temp = this.day_view.getSelectedItem();
		// 防止日期下标越界(2月份会越界)
		if (temp >= days.size()) {
			temp = days.size() - 1;
		}
		return this.days.get(temp);
	}
}

/*
 * Shows a device's sport records on a month calendar, with colored dots per sport type and per-day
 * totals in seven text views. Each month change builds the first day of that month and calls
 * initData, which queries the server for records from that day up to today. The success callback
 * files each day's beans in mTempMap and its dots in mMap, and adds a scheme entry to
 * mStringCalendarMap for days with a dot. It then posts WHAT_MSG so the handler pushes the marks
 * into the calendar view, and shows details for today or the selected day. onCalendarSelect looks
 * a day up in mTempMap by TimeUtils.getTimeYMD, so it only finds data when the server's date
 * string uses that same format.
 */
package com.lanvofen.android.ferace.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.haibin.calendarview.CalendarView;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.CommonAdapter;
import com.lanvofen.android.ferace.adapter.ViewHolder;
import com.lanvofen.android.ferace.entity.Accent;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.DotAccent;
import com.lanvofen.android.ferace.entity.SportsCalendarBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.datepicker.ChoiceDateDailog;
import com.lanvofen.android.ferace.view.dialogplus.DialogPlus;
import com.lanvofen.android.ferace.view.dialogplus.Holder;
import com.lanvofen.android.ferace.view.dialogplus.ListHolder;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Title : SportsCalendarActivity
 * @Description :运动日历
 */

public class SportsCalendarActivity extends BaseActivity implements CalendarView.OnCalendarSelectListener,
		CalendarView.OnYearChangeListener, CalendarView.OnMonthChangeListener {
	public final static String TAG = "SportsCalendarActivity";
	/**
	 * Radius given to each DotAccent built in initData.
	 */
	private static final float RADIUS = 8;//日历上标记半径
	private TextView mTextViewTime;//日期
	private CalendarView mCalendarView;
	private StringBuilder mStringTime;
	private Calendar calendar;
	/**
	 * Keyed by the scheme calendar's toString(); entries from earlier month queries are kept, so
	 * setSchemeDate always receives every day marked so far.
	 */
	private Map<String, com.haibin.calendarview.Calendar> mStringCalendarMap = new HashMap<>();
	private List<Accent> mAccentList = new ArrayList<>();
	/**
	 * Keyed by the day after a record's date (getCustomDay(..., 1)); only written, in initData.
	 */
	private HashMap<Date, List<DotAccent>> mMap = new HashMap<>();
	private static final String mNearm = "1";
	private ChoiceDateDailog dateDailog;

	/**本地存储运动信息*/
	private HashMap<String,List<SportsCalendarBean>> mTempMap = new HashMap<>();
	//运动信息
	private TextView tvStep;//步数
	private TextView tvRun;//跑步
	private TextView tvSleep;//睡眠
	private TextView tvSwim;//游泳
	private TextView tvCycling;//骑行
	private TextView tvClimbing;//登山
	private TextView tvHiking;//徒步

	/**
	 * Message code the handler acts on; any other what value is ignored.
	 */
	private final int WHAT_MSG = 13;
	/**
	 * Created without a Looper, so it binds to the thread that builds the activity, and
	 * setSchemeDate runs there rather than on the network callback's thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (WHAT_MSG == msg.what) {
				mCalendarView.setSchemeDate(mStringCalendarMap);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sorpt_calendar);
		initTitleBar(getString(R.string.sport_calendar));
		initView();
	}

	private void initView() {
		mStringTime = new StringBuilder();
		Calendar calFrom = Calendar.getInstance();
		Calendar calTo = Calendar.getInstance();
		Calendar instance = Calendar.getInstance();
		calFrom.set(Calendar.YEAR, 1997);
		calFrom.set(Calendar.MONTH, Calendar.JANUARY);
		calTo.set(Calendar.MONTH, Calendar.DECEMBER);
		mCalendarView = findViewById(R.id.haibin_calendarView);
		Calendar calendar = Calendar.getInstance();
		// The calendar library takes a 1-based month, while java.util.Calendar.MONTH is 0-based,
		// hence the +1.
		mCalendarView.scrollToCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), true);
		mCalendarView.setOnCalendarSelectListener(this);
		mCalendarView.setOnYearChangeListener(this);
		mCalendarView.setOnMonthChangeListener(this);
		mTextViewTime = findViewById(R.id.calendar_time_tv);
		// The view's selected day is converted to a Date only to log it and set the month title.
		Date data = new Date(mCalendarView.getSelectedCalendar().getTimeInMillis());
		tvStep = findViewById(R.id.step_tv);
		tvRun = findViewById(R.id.run_tv);
		tvSleep = findViewById(R.id.sleep_tv);
		tvSwim = findViewById(R.id.swim_tv);
		tvCycling = findViewById(R.id.cycling_tv);
		tvClimbing = findViewById(R.id.climbing_tv);
		tvHiking = findViewById(R.id.hiking_tv);
		LogUtils.i(TAG, "Current:" + TimeUtils.getTimeYMD(data));
		mTextViewTime.setText(TimeUtils.getTimeMM(data));
		findViewById(R.id.last_month_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarView.scrollToPre(true);
			}
		});
		findViewById(R.id.next_month_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCalendarView.scrollToNext(true);
			}
		});
		mTextViewTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showChoiceDateDialog();
			}
		});
	}

	/**
	 * The dialog is built once and reused; later calls only preselect a date and show it.
	 */
	private void showChoiceDateDialog() {
		if (dateDailog == null) {
			dateDailog = new ChoiceDateDailog(this, R.string.choice_time) {
				@Override
				protected void onChoiceDuration(String year, String month, String day) {
					int y = ContextUtil.toInt(year);
					int m = ContextUtil.toInt(month);
					int d = ContextUtil.toInt(day);
					if (calendar == null) {
						calendar = Calendar.getInstance();
					}
					calendar.set(Calendar.YEAR, y);
					calendar.set(Calendar.MONTH, m - 1);
					calendar.set(Calendar.DATE, d);

					mCalendarView.scrollToCalendar(y,m,d,true);
				}
			};
		}
		// Preselects the last date the picker or a month change wrote into calendar; onMonthChange
		// resets that field to the current time, so after any month change the picker opens on
		// now.
		if (calendar != null && dateDailog.datePicker!= null) {
			dateDailog.datePicker.setSelectedItem(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE));
		}
		dateDailog.showDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * startTime is the yyyyMM01 string from onMonthChange; isShowToday chooses which day's details
	 * are shown once loading ends.
	 */
	private void initData(String startTime, final boolean isShowToday) {
		Log.d(TAG, "initData: startTime = " + startTime + " isShowToday = " + isShowToday);
		String endTime = TimeUtils.getTimeYMD();
		DeviceBean deviceBean = UserBean.getInstance().deviceBean;
		// No request is made when the user has no bound device, so the text views keep their
		// previous values.
		if (deviceBean != null) {
			NetWorkManager.getInstance().querySportCalendar(deviceBean.sn, startTime, endTime, new RequestCallback() {
				@Override
				public void onSuccess(Object o) {
					if (o instanceof String) {
						String data = (String) o;
						try {
							JSONObject dataJson = new JSONObject(data);
							int code = dataJson.getInt("retCode");
							// Only retCode 0 is parsed; any other code leaves all maps and views
							// as they were.
							if (code == 0) {
								JSONArray jsonArrayData = dataJson.getJSONArray("data");
								int size = jsonArrayData.length();
								for (int i = 0; i < size; i++) {
									JSONObject jsonObject = jsonArrayData.getJSONObject(i);
									// Each data entry holds one list; an empty list is skipped and
									// adds neither beans nor a mark.
									JSONArray jsonArray = jsonObject.getJSONArray("list");
									int j = jsonArray.length();
									if (j > 0) {
										List<DotAccent> accentList = new ArrayList<>();
										List<SportsCalendarBean> calendarBeanList = new ArrayList<>();
										for (int x = 0; x < j; x++) {
											JSONObject jsonSopt = jsonArray.getJSONObject(x);
											SportsCalendarBean bean = new SportsCalendarBean();
											int type = jsonSopt.getInt("type");
											String date = jsonSopt.getString("date");
											bean.setType(type);
											bean.setDate(date);
											// The distance is divided by 1000 before formatting,
											// so 2500 becomes 2.5; a missing distance counts as 0
											// through optDouble.
											bean.setDistance(ContextUtil.getXiaoshu2String(jsonSopt.optDouble("distance", 0) / 1000));
											// getString throws when sportminit or stepnum is
											// missing, which ends parsing through the catch below.
											String sportminit = jsonSopt.getString("sportminit");
											if (!TextUtils.isEmpty(sportminit)) {
												// The minute count is parsed with ContextUtil.toInt
												// and formatted as hours and minutes by
												// generateTimeHHmm.
												bean.setSportminit(TimeUtils.generateTimeHHmm(ContextUtil.toInt(sportminit)));
											}
											bean.setStepnum(jsonSopt.getString("stepnum"));
											// Each type adds one dot of its own color; types 5 and
											// any unlisted type add no dot, but their bean is
											// still stored and listed.
											switch (type) {
												case 1:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.ar_green), 1));
													break;
												case 6:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.green), 6));
													break;
												// Types 2 and 3 share one orange dot with key 2; any
												// key-2 dot already in the list is removed first, so
												// a day shows at most one of it.
												case 2:
												case 3:
													if (accentList.size() > 0) {
														for (int z = 0; z < accentList.size(); z++) {
															DotAccent dotAccent = accentList.get(z);
															int key = dotAccent.getKey();
															if (2 == key) {
																accentList.remove(dotAccent);
																// Stepping back after removal keeps the element that
																// slid into index z from being skipped.
																z--;
															}
														}
													}
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.orange), 2));
													break;
												case 4:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.red), 4));
													break;
												case 7:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.coffee), 7));
													break;
												case 8:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.ar_blue), 8));
													break;
												case 9:
													accentList.add(new DotAccent(RADIUS, mContext.getResources().getColor(R.color.purple), 9));
													break;

											}

											calendarBeanList.add(bean);
										}
										if (calendarBeanList.size() > 0) {
											// The whole list is filed under the first record's
											// date, which assumes every record in one entry
											// belongs to the same day.
											String strDate = calendarBeanList.get(0).getDate();
											Date timeDate = TimeUtils.string2Date(strDate);
											Date date = TimeUtils.getCustomDay(timeDate, 1);
											mMap.put(date, accentList);
											mTempMap.put(strDate, calendarBeanList);
											// Only days with at least one dot get a scheme mark;
											// accentList is never null here, so size alone
											// decides.
											if (accentList != null && accentList.size() > 0) {
											    Calendar calendar = Calendar.getInstance();
											    calendar.setTime(timeDate);
												// The calendar library takes 1-based months, hence
												// +1; the scheme text is the string "true".
												com.haibin.calendarview.Calendar calendar1 = getSchemeCalendar(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH) + 1, calendar.get(java.util.Calendar.DATE), String.valueOf(true));
												mStringCalendarMap.put(calendar1.toString(), calendar1);
											}
										}
									}
								}
								// Sent once, after every entry is parsed, so the view gets all
								// marks in a single setSchemeDate call.
								mHandler.sendEmptyMessage(WHAT_MSG);
								// After loading, the current month shows today's details. Any
								// other month shows the details of the day selected in the
								// calendar view.
								if(isShowToday){//显示当天信息
									// today is built from formatted year, month and day parts, so
									// it picks the same mTempMap key as a tap on that day would.
									Date date = new Date();
									com.haibin.calendarview.Calendar today = new com.haibin.calendarview.Calendar();
									today.setYear(TimeUtils.getCoustTime("yyyy", date));
									today.setMonth(TimeUtils.getCoustTime("MM", date));
									today.setDay(TimeUtils.getCoustTime("dd", date));
									onCalendarSelect(today,false);
								}else {
									onCalendarSelect(mCalendarView.getSelectedCalendar(),false);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// A failed request changes nothing on screen.
				@Override
				public void onFail(ServerError serverError) {
				}
			});
		}
	}

	/**
	 * month is 1-based; text becomes the scheme string used to mark the day.
	 */
	private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, String text) {
		com.haibin.calendarview.Calendar sEntity = new com.haibin.calendarview.Calendar();
		sEntity.setYear(year);
		sEntity.setMonth(month);
		sEntity.setDay(day);
		sEntity.setScheme(text);
		return sEntity;
	}

	@Override
	public void onCalendarOutOfRange(com.haibin.calendarview.Calendar calendar) {

	}

	@Override
	public void onCalendarSelect(com.haibin.calendarview.Calendar calendarDate, boolean isClick) {
		// Clears every view to "--" first so figures from the previously selected day never carry
		// over to a day with fewer records.
		Date date = new Date(calendarDate.getTimeInMillis());
		String key = TimeUtils.getTimeYMD(date);
		List<SportsCalendarBean> list = mTempMap.get(key);
		Log.e(TAG, "onDateSelected list:" + new Gson().toJson(list));
		setNullText();
		if (list==null||list.size()==0){//无数据
			return;
		}else {
        	setSportText(list);
		}
	}

	@Override
	public void onYearChange(int year) {

	}

	/**
	 * "--" is the placeholder shown for any sport with no record.
	 */
	public void setNullText(){
		String vaule="--";
		tvStep.setText(vaule);
		tvRun.setText(vaule);
		tvSleep.setText(vaule);
		tvSwim.setText(vaule);
		tvCycling.setText(vaule);
		tvClimbing.setText(vaule);
		tvHiking.setText(vaule);
	}

	/**
	 * Records of the same type overwrite each other in list order, so the last one wins; types 2
	 * and 3 both fill the run view, and type 5 or any unlisted type is ignored.
	 */
	public void setSportText(List<SportsCalendarBean> list){
		for (int i = 0; i <list.size() ; i++) {
			SportsCalendarBean item=list.get(i);
			switch (item.getType()){
				case 1:
					// Empty distances fall back to "--", the same placeholder setNullText uses.
					tvHiking.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 2:
					tvRun.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 3:
					tvRun.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 4:
					tvCycling.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 6:
					tvStep.setText(TextUtils.isEmpty(item.getStepnum())?"--":item.getStepnum());
					break;
				case 7:
					tvClimbing.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 8:
					tvSwim.setText(TextUtils.isEmpty(item.getDistance())?"--":item.getDistance());
					break;
				case 9:
					// Sleep shows the hours-and-minutes string from sportminit rather than a
					// distance.
					tvSleep.setText(TextUtils.isEmpty(item.getSportminit())?"--":item.getSportminit());
					break;
			}
		}

	}


	@Override
	public void onMonthChange(int year, int month) {
		Log.d(TAG, "onMonthChange: year = " + year + "   month = " + month);
		mTextViewTime.setText(TimeUtils.timeYearMonth(mContext, year, month));
		// Also overwrites the field that showChoiceDateDialog uses for preselection.
		calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// Rebuilds the start date as year, two-digit month and "01"; month 3 gives the year
		// followed by "0301".
		mStringTime.delete(0, mStringTime.length());
		mStringTime.append(year);
		if (month < 10) {
			mStringTime.append("0");
		}
		mStringTime.append(month);
		mStringTime.append("01");

		int _currYear = calendar.get(java.util.Calendar.YEAR);
		int _month = calendar.get(java.util.Calendar.MONTH) + 1;
		Log.d(TAG, "onMonthChange: _currYear =" + _currYear + "   _month = " + _month);
		// True only for the current year and month, where details open on today instead of on the
		// view's selected day.
		boolean isShowToday = (year == _currYear) && (month == _month);
		initData(mStringTime.toString(), isShowToday);
	}

	/**
	 * Builds a bottom list sheet of one day's records; text is a date string turned into a
	 * localized year-month header.
	 */
	private void showDialog(List<SportsCalendarBean> list,String text) {
		final String time = TimeUtils.ymdToLocalizedYearMonth(mContext,text);
		Holder holder = new ListHolder();
		CommonAdapter<SportsCalendarBean> adapter = new CommonAdapter<SportsCalendarBean>(this, list, R.layout.item_sprot_dialog) {


			@Override
			public void convert(ViewHolder holder, SportsCalendarBean item) {
				// Only the item equal to the adapter's first item shows the header, so the title
				// appears once at the top of the list.
				if(item.equals(getItem(0))) {
					holder.getTextView(R.id.item_title_tv).setVisibility(View.VISIBLE);
					holder.getTextView(R.id.item_title_tv).setText(time);
				}else {
					holder.getTextView(R.id.item_title_tv).setVisibility(View.GONE);
				}
				switch (item.getType()){
					case 1://健走
						holder.getTextView(R.id.item_tv_id).setText(R.string.hiking);
						holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_km, TextUtils.isEmpty(item.getDistance())?"0":item.getDistance()));
						break;
					case 2:
						holder.getTextView(R.id.item_tv_id).setText(R.string.run);
						holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_km, TextUtils.isEmpty(item.getDistance())?"0":item.getDistance()));
						break;
					case 4:
						holder.getTextView(R.id.item_tv_id).setText(R.string.cycling);
						holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_km, TextUtils.isEmpty(item.getDistance())?"0":item.getDistance()));
						break;
					case 6://步数
						holder.getTextView(R.id.item_tv_id).setText(R.string.step);
						// Steps are shown with their own format string and, unlike the distance
						// rows, have no "0" fallback.
						holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_step, item.getStepnum()));
						break;
					case 8://游泳
						holder.getTextView(R.id.item_tv_id).setText(R.string.swim);
						holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_km, TextUtils.isEmpty(item.getDistance())?"0":item.getDistance()));
						break;
					case 9://睡眠
						holder.getTextView(R.id.item_tv_id).setText(R.string.sleep_duration);
						holder.getTextView(R.id.item_tv_parts).setText(item.getSportminit());
						break;
						// Type 3, 7 and any other unlisted type are all labelled as indoor run
						// with a distance.
						default:
							holder.getTextView(R.id.item_tv_id).setText(R.string.indoor_run);
							holder.getTextView(R.id.item_tv_parts).setText(getString(R.string.v_km, TextUtils.isEmpty(item.getDistance())?"0":item.getDistance()));
							break;

				}
			}

		};

		// Shown at the bottom, cancelable, sized to its content, not expanded, over a transparent
		// background.
		DialogPlus dialog = DialogPlus.newDialog(this)
				.setContentHolder(holder)
				.setCancelable(true)
				.setGravity(Gravity.BOTTOM)
				.setAdapter(adapter)
				.setExpanded(false)
				.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
				.setOverlayBackgroundResource(android.R.color.transparent)
				.create();
		dialog.show();
	}


}

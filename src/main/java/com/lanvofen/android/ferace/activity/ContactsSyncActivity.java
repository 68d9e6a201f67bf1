/*
 * Lists the phone's contacts and lets the user pick contacts and numbers to upload to the server
 * for the current user's device. An AsyncQueryHandler reads the phone-number table, merges rows of
 * one contact into one ConstactBean, and fills mData and mList, which the adapter displays.
 * Picking numbers happens in InfoChooseActivity, which returns chosen indices to onActivityResult,
 * or through the select-all task. syncContacts then turns the flagged beans and their chosen
 * indices into JSON and posts them with the user id and device sn.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.ConstactsListAdapter;
import com.lanvofen.android.ferace.adapter.ConstactsListAdapter.OnItemOnclick;
import com.lanvofen.android.ferace.entity.ConstactBean;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.PinyinComparator;
import com.lanvofen.android.ferace.view.RxProgressBar;
import com.lanvofen.android.ferace.view.SideBar;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONObject;

/**
 * 同步通讯录界面
 */
public class ContactsSyncActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "ContactsSyncActivity";

	private TextView mUpList;
	/** 列表 */
	private ListView mContactLv;
	/** 字母列表 */
	private SideBar mSideBar;
	/**
	 * Popup that SideBar shows with the letter being touched; it is handed to the bar in initView.
	 */
	private TextView mDialog;
	/** 全选 */
	private TextView mTvSelcetAll;
	/** 同步 */
	private TextView mTvSync;
	private RxProgressBar mRxProgressBar;
	private ConstactsListAdapter mAdapter;
	private ContactsAsyncQueryHandler mContactsAsyncQueryHandler;
	/** 排序 */
	private PinyinComparator pinyinComparator;
	/**
	 * Time of the last click that passed the double-click guard in onClick; clicks that are
	 * ignored do not update it.
	 */
	private long lastClickTime = 0l;
	/** 判断是否连点 */
	private static final int MIN_CLICK_DELAY_TIME = 1000;
	/**
	 * Rows the adapter displays; it holds the same bean objects as mData once a query completes.
	 */
	private List<ConstactBean> mList = new ArrayList<ConstactBean>();

	/**
	 * Beans built by the latest query; the item click reads from here by position, relying on it
	 * matching mList.
	 */
	private List<ConstactBean> mData = new ArrayList<ConstactBean>();
	private static final String PHONENO = "phone";
	/** android机通讯录 */
	private static final String[] PROJECTION = new String[] {
			Phone._ID, Phone.DISPLAY_NAME,
			Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
			Phone.CONTACT_ID, Phone.PHOTO_ID,
			Phone.LOOKUP_KEY };
	private static final String NAME = "name";
	/** 列取联系人 */
	private static final int REQUEST_CONTACTS = 99;
	private MyAsyc mMyAsyc;
	/** 是否全选 */
	private boolean selcetAll = false;

	/**
	 * Refreshes the list when it gets message 0; other message codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_sync);
		setTiTleTextLorR();
		initView();
		// The first load runs off the main thread; results arrive in
		// ContactsAsyncQueryHandler.onQueryComplete ordered by the localized sort key.
		mContactsAsyncQueryHandler = new ContactsAsyncQueryHandler(
				getContentResolver());
		mContactsAsyncQueryHandler.startQuery(0, null,
				Phone.CONTENT_URI, PROJECTION, null,
				null, "sort_key COLLATE LOCALIZED asc");
	}

	/**
	 * 设置titlebar
	 */
	private void setTiTleTextLorR() {
		String title = getString(R.string.address_book_synchronization);
		initTitleBar(title);
		// 右边
		Button menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setBackgroundResource(R.drawable.btn_delete_bg);
		menuBtn.setVisibility(View.VISIBLE);
		menuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showMsgDialog(ContactsSyncActivity.this,
						getString(R.string.is_empty_the_contacts),
						new DialogUtil.DialogClickListener() {
							@Override
							public void onPositiveClickEd(Dialog dialog,
									String inputStr) {
							}

							@Override
							public void onPositiveClick(Dialog dialog) {
								// Passing false skips collecting selections, so an empty list is
								// sent, which Gson writes as [].
								syncContacts(false);
								dialog.dismiss();
							}

							@Override
							public void onNegativeClick(Dialog dialog) {
								dialog.dismiss();
							}
						});
			}
		});
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		mContactLv = (ListView) findViewById(R.id.contact_lv);
		mDialog = (TextView) findViewById(R.id.dialog);
		mSideBar = (SideBar) findViewById(R.id.sidrbar);
		mTvSelcetAll = (TextView) findViewById(R.id.contacts_selcet_all_tv);
		mUpList = (TextView) findViewById(R.id.contacts_up_listdata_tv);
		mTvSync = (TextView) findViewById(R.id.contacts_sync_tv);
		mRxProgressBar = (RxProgressBar) findViewById(R.id.round_flikerbar);
		mUpList.setOnClickListener(this);
		mTvSelcetAll.setOnClickListener(this);
		mTvSync.setOnClickListener(this);
		mSideBar.setTextView(mDialog);
		pinyinComparator = new PinyinComparator();
		mSideBar
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = mAdapter.getPositionForSection(s
								.charAt(0));
						// getPositionForSection returns -1 when no row starts with that letter,
						// and the list then stays where it is.
						if (position != -1) {
							mContactLv.setSelection(position);
						}
					}
				});

		mAdapter = new ConstactsListAdapter(mContext, mList,
				new OnItemOnclick() {
					@Override
					public void OnItemOnclick(ConstactBean item,int postion) {
						// Reads mData rather than mList; both hold the same beans after a query,
						// so the same bean is passed to InfoChooseActivity.
						ConstactBean bean = mData.get(postion);
						Intent intent = new Intent(mContext,InfoChooseActivity.class);
						intent.putExtra("_postion", postion);
						// The position and scroll position come back unchanged in the result, so
						// onActivityResult knows which row to update and where to scroll.
						intent.putExtra("_selecteditemposition",mContactLv.getSelectedItemPosition());
						intent.putExtra("_title", bean.getName());
						intent.putExtra("_mode", 1);
						intent.putExtra("_data", bean);//联系人信息
						intent.putExtra("_contact", true);
						startActivityForResult(intent, REQUEST_CONTACTS);
					}
				});
		mContactLv.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View view) {
		// Click at time t is handled, one at t+800 ms is dropped and one at t+1200 ms is handled,
		// because the gap must exceed 1000 ms.
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// 防连点
		if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			switch (view.getId()) {
			case R.id.contacts_selcet_all_tv:// 全选
				if (!selcetAll) {
					mTvSelcetAll.setText(getString(R.string.select_all_not));
				} else {
					mTvSelcetAll.setText(getString(R.string.select_all));
				}
				// Flips the state: the label above is set from the old value and selectAll stores
				// and applies the new one.
				selectAll(selcetAll == true ? false : true);
				break;
			case R.id.contacts_up_listdata_tv:// 批量更新联系人
				// Re-runs the same query; onQueryComplete rebuilds the beans, so earlier
				// selections are replaced and select-all is reset to match.
				selcetAll = false;
				mTvSelcetAll.setText(getString(R.string.select_all));
				mContactsAsyncQueryHandler.startQuery(0, null,
						Phone.CONTENT_URI,
						PROJECTION, null, null,
						"sort_key COLLATE LOCALIZED asc");
				break;
			case R.id.contacts_sync_tv:// 同步按钮
				syncContacts(true);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 同步通讯录到服务器
	 */
	private void syncContacts(boolean isSync) {
		// Without a bound device nothing is sent and a message is shown.
		DeviceBean deviceBean = UserBean.getInstance().deviceBean;
		if (deviceBean != null) {
			List<Contacts> data = new ArrayList<Contacts>();
			if (isSync) {// 提交数据
				// Counts the selected contacts; if none are flagged the method returns before any
				// request is made.
				int youHours = 0;
				for (ConstactBean bean : mList) {
					if (bean.getFlag()) {// 过滤掉没有选中的
						youHours++;
						String name = ContextUtil.filterEmoji(bean.getName(),
								"");
						Contacts contact = new Contacts();
						contact.name = name;
						ArrayList<String> listPhoneno = bean.getPhoneno();
						ArrayList<Integer> listSubscript = bean.getSubscript();
						ArrayList<String> list = new ArrayList<String>();
						// Subscript holds indices into the phone list, so only the chosen numbers
						// are sent; e.g. numbers [a,b,c] with subscript [2,0] send [c,a].
						for (Integer index : listSubscript) {
							list.add(listPhoneno.get(index));
						}
						contact.phone.addAll(list);
						data.add(contact);
					}
				}
				if (youHours == 0) {
					ToastUtils.show(mContext,
							getString(R.string.nothings_selcet),
							0);
					return;
				}
			}

			Gson gson = new Gson();
			// Each element becomes an object with a name field and a phone array.
			String json = gson.toJson(data);
			LogUtils.i(TAG, "json:::::" + json.toString());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userid", UserBean.getInstance().userid);
			params.put("sn", UserBean.getInstance().deviceBean.sn);
			params.put("phoneno", json);
			// The request carries userid, device sn and the JSON list under phoneno.
			NetWorkManager.getInstance().synAddressList(params,
					new RequestCallback() {

						@Override
						public void onSuccess(Object object) {
							try {
								JSONObject json = new JSONObject((String) object);
								// A missing retCode becomes -1 and is treated as failure, showing
								// the server's message field.
								int retCode = json.optInt("retCode", -1);
								if (retCode == 0) {
									ToastUtils.show(
											mContext,
											getString(R.string.instruction_has_been_issued),
											0);
								} else {
									String message = json.optString("message");
									ToastUtils.show(mContext, message,
											0);
								}
							} catch (Exception e) {
								// A response that is not valid JSON is only logged and no message
								// is shown.
								e.printStackTrace();
							}
						}

						@Override
						public void onFail(ServerError error) {
						}

					});
		} else {
			ToastUtils.show(mContext, getString(R.string.communication_message),
					0);
		}
	}

	/**
	 * Shape of one uploaded entry; phone is created empty so syncContacts can add to it at once.
	 */
	class Contacts {
		public String name;
		public List<String> phone;

		public Contacts() {
			phone = new ArrayList<String>();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from InfoChooseActivity confirmed with RESULT_OK are applied.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONTACTS) {
			ConstactBean bean = (ConstactBean) data
					.getSerializableExtra("_data");
			LogUtils.i(TAG, "bean:" + bean.toString());
			ArrayList<Integer> subscript = data
					.getIntegerArrayListExtra("_result");
			for (Integer i : subscript) {
				LogUtils.i(TAG, "subscript:" + i);
			}
			int index = data.getIntExtra("_postion", -1);
			int selectIndex = data.getIntExtra("_selecteditemposition", -1);
			// Copies the returned indices and flag onto the bean in mList at the sent position,
			// replacing the old selection.
			if (index > -1 && index < mData.size()) {
				mList.get(index).getSubscript().clear();
				mList.get(index).getSubscript().addAll(subscript);
				mList.get(index).setFlag(bean.getFlag());
				mAdapter.notifyDataSetChanged();
			}
			// An empty selection clears the flag, so the contact is skipped on sync.
			if (subscript.size() <= 0) {
				mList.get(index).setFlag(false);
				mAdapter.notifyDataSetChanged();
			}
			// Scrolls back to the position recorded before opening the chooser.
			if (selectIndex > -1) {
				mContactLv.smoothScrollToPosition(selectIndex);
			}
		}
	}

	/**
	 * 全选或取消全选
	 * 
	 * @param selectFalg
	 */
	private void selectAll(boolean selectFalg) {
		LogUtils.i(TAG, "selectFalg:" + selectFalg);
		// Stored before the task starts because doInBackground reads this field for every bean.
		selcetAll = selectFalg;
		mMyAsyc = new MyAsyc();
		mMyAsyc.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 全选异步任务
	 */
	class MyAsyc extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... arg0) {
			// Runs off the main thread and changes the beans in place; the list is refreshed only
			// in onPostExecute.
			for (ConstactBean bean : mList) {
				bean.setFlag(selcetAll);
				if (selcetAll) {
					if (bean != null && bean.getPhoneno() != null) {
						bean.getSubscript().clear();
						// Uses indexOf, so a repeated number maps to its first index; numbers
						// [a,b,a] give subscript [0,1,0].
						for (String phone : bean.getPhoneno()) {
							bean.getSubscript().add(
									bean.getPhoneno().indexOf(phone));
						}
					}
				} else {
					if (bean != null) {
						bean.getSubscript().clear();
					}
				}

			}
			// Returns an Integer so the instanceof check in onPostExecute passes and the list is
			// refreshed.
			return 0;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result instanceof Integer) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	class ContactsAsyncQueryHandler extends AsyncQueryHandler {

		public ContactsAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * 查询完成后，按联系人id把电话号码合并到同一个联系人中，再刷新列表
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// An empty or null cursor leaves the lists as they were; the cursor is still closed
			// below.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				ConstactBean bean = null;
				// Contact id of the previous row; a row with the same id is added as another
				// number for the current bean.
				int tempId = -1;
				// Cleared here and copied into mList at the end, so a repeated query replaces the
				// list rather than appending.
				mData.clear();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int id = cursor.getInt(cursor
							.getColumnIndex(Phone.CONTACT_ID));
					// Only adjacent rows are merged; a contact whose rows are apart in the cursor
					// yields more than one bean.
					if (tempId == id && bean != null) {
						String number = cursor.getString(cursor
								.getColumnIndex(Phone.NUMBER));
						bean.getPhoneno().add(number);
						tempId = id;
					} else {
						bean = new ConstactBean();
						String name = cursor.getString(cursor
								.getColumnIndex(Phone.DISPLAY_NAME));
						String number = cursor.getString(cursor
								.getColumnIndex(Phone.NUMBER));
						bean.setName(name);
						// 把汉字转化成拼音，取拼音的首字母作为排序字母，无法转换时用#
						String[] arr = (name == null || name.length() == 0) ? null
								: PinyinHelper.toHanyuPinyinStringArray(name.charAt(0));
						// pinyin4j returns null for a character that is not Chinese, so names
						// starting with Latin letters or digits, and empty names, sort under #.
						if (arr != null) {
							// Takes the first letter of the first reading, e.g. zhang1 becomes Z.
							String zimu = arr[0].toUpperCase().substring(0, 1);
							bean.sortLetters = zimu;
						} else {
							bean.sortLetters = "#";
						}
						LogUtils.d(bean.sortLetters);
						bean.getPhoneno().add(number);
						bean.setId(String.valueOf(id));
						mData.add(bean);
						LogUtils.d(bean.toString());
						tempId = id;
					}
				}
				// mList is refilled in place instead of reassigned because the adapter holds this
				// list object.
				mList.clear();
				mList.addAll(mData);
				mAdapter.notifyDataSetChanged();
			}
			if (cursor != null)
				cursor.close();
		}

	}

}

/*
 * Foreground service that keeps the IoT session, the signed-in user and the Bluetooth link status
 * in step with the app. onCreate initializes the BlueToothManager, registers one receiver, tries
 * an auto-login and then posts the ongoing notification, whose text reflects the Bluetooth state.
 * The receiver re-posts that notification on adapter, GATT and bond broadcasts. On each IoT
 * check-in it registers the service as data-change listener, so pushed messages reach
 * onResultSuccess, which turns them into app-wide broadcasts or a chat alert. An access broadcast
 * carrying a serial number starts a user-detail request whose parsed reply fills the UserBean
 * singleton, is cached, enables auto-login and announces a user-info change.
 */
package com.lanvofen.android.ferace.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.App;
import com.lanvofen.android.ferace.activity.MainActivity;
import com.lanvofen.android.ferace.bluetooth.BlueToothManager;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.entity.UserDetailBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.protocol.msg.AppUpgradeStatusMsg;
import com.lanvofen.android.ferace.protocol.msg.ChatMsg;
import com.lanvofen.android.ferace.protocol.msg.DialUpgradeStatusMsg;
import com.lanvofen.android.ferace.protocol.msg.OfflineMsg;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.UserTempData;
import com.lanvofen.commcenter.iot.HoinIOT;
import com.lanvofen.commcenter.protocol.ReciveMsg;
import com.lanvofen.commcenter.service.ResultListener;
import com.lanvofen.commcenter.utils.SPUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ResultListener so that HoinIOT can hand pushed message batches to onResultSuccess
 * once the service has registered itself on check-in.
 */
public class FeraceService extends Service implements ResultListener {

	private static final String TAG = "FeraceService";
	/**
	 * Passed to every startForeground call, so each re-post replaces the same ongoing notification
	 * instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private Context mContext;

	/**
	 * Serial number of the current device
	 */
	private String mSn;
	private NotificationManager mNotificationManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BlueToothManager mBlueToothManager;

	/**
	 * While false, each check-in broadcast calls login() again before the listener is registered.
	 */
	private boolean isCheckInSuccess = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// getDefaultAdapter returns null on hardware without Bluetooth, and the state-change
		// branch of the receiver checks for that.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The manager must be initialized before startForeground reads its state for the
		// notification text.
		mBlueToothManager = BlueToothManager.getInstance(FeraceService.this);
		mBlueToothManager.init();
		// Registering before login lets the receiver catch the check-in and access broadcasts that
		// login may lead to.
		registerReceivers();
		login();
		// Posted last, after the Bluetooth manager is initialized, so the first notification text
		// reflects its current state.
		startForeground();
	}

	/**
	 * A single filter covers the IoT session actions, adapter on/off changes, and the GATT
	 * connection and bond-state actions, all delivered to mReceiver.
	 */
	private void registerReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(HoinIOT.ACTION_CHECKIN);
		intentFilter.addAction(HoinIOT.ACTION_ACCESS);
		intentFilter.addAction(HoinIOT.ACTION_LOGIN_SUCC);
		intentFilter.addAction(HoinIOT.ACTION_LOGOUT);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		intentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.ferace.bluetooth.le.ACTION_GATT_CONNECTING");
		intentFilter.addAction("ferace_action_ble_bond_state_changed");
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Builds and posts the ongoing notification. It runs in onCreate and again on each
	 * Bluetooth-related broadcast, and every call reads mBlueToothManager.getState() afresh, so
	 * the text follows the latest state.
	 */
	private void startForeground() {
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.icon);
		builder.setContentTitle(getString(com.lanvofen.android.R.string.app_name));
		String contentText = null;
		int state = mBlueToothManager.getState();
		// States 1 through 5 pick a string resource, and states 2 and 3 share the same text. State
		// 0, or any value outside 0 to 5, leaves the content text null, so only the title shows.
		switch (state) {
			case 0:
				contentText = null;
				break;
			case 1:
				contentText = getString(R.string.ble_device_bonding);
				break;
			case 2:
				contentText = getString(R.string.ble_binded_unconnect);
				break;
			case 3:
				contentText = getString(R.string.ble_binded_unconnect);
				break;
			case 4:
				contentText = getString(R.string.ble_binded_connecting);
				break;
			case 5:
				contentText = getString(R.string.ble_binded_connected);
				break;
		}
		builder.setContentText(contentText);
		Bundle extras = new Bundle();
		extras.putBoolean("disallow.ferace", true);
		builder.setExtras(extras);
		// Tapping the notification opens the activity the package declares as its launcher entry.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent actionIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		builder.setContentIntent(actionIntent);
		Notification notification = builder.build();
		// The framework startForeground with an id already in use replaces the earlier
		// notification in place.
		startForeground(NOTIFICATION_ID, notification);
	}

	/**
	 * Auto-login runs only when the stored auto_login flag is true. The flag defaults to false
	 * when unset, and getUserDetailInfo sets it true after a successful profile fetch, so a later
	 * onCreate logs in by itself.
	 */
	private void login() {
		boolean autoLogin = SPUtils.getBooleanValue(mContext,
				"auto_login", false);
		if (autoLogin) {
			App.mHoinIOT.autoLogin();
		}
	}

	/**
	 * One receiver for every action in registerReceivers, dispatched by exact action match.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Login is retried on check-in while isCheckInSuccess is false. The service registers
			// as data-change listener on every check-in, so repeated check-ins repeat that
			// registration.
			if (action.equals(HoinIOT.ACTION_CHECKIN)) {
				if (!isCheckInSuccess) {
					login();
				}
				App.mHoinIOT.registerDataChangeListener(FeraceService.this);
			} else if (action.equals(HoinIOT.ACTION_ACCESS)) {
				// The access broadcast carries the device serial number, and a missing or empty sn
				// is ignored. Otherwise the sn is stored in both mSn and the UserBean singleton
				// before getUserDetailInfo, which reads mSn.
				String sn = intent.getStringExtra("sn");
				Log.d(TAG, "----action:" + action);
				Log.d(TAG, "----sn:" + sn);
				if (!TextUtils.isEmpty(sn)) {
					mSn = sn;
					UserBean.getInstance().sn = sn;
					getUserDetailInfo();
				}

			} else if (action.equals(HoinIOT.ACTION_LOGIN_SUCC)) {
				// nothing to do on login success
			} else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The manager is re-initialized only when the adapter exists and is now on. In
                // every case the notification is refreshed so its text tracks the new state.
                if (mBluetoothAdapter != null) {
                    boolean enabled = mBluetoothAdapter.isEnabled();
                    if (enabled) {
						mBlueToothManager.init();
                    }
                }
				startForeground();
			} else if("com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)
					|| "com.ferace.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)
					|| "com.ferace.bluetooth.le.ACTION_GATT_CONNECTING".equals(action)
					|| "ferace_action_ble_bond_state_changed".equals(action)) {
				// GATT connection and bond-state changes only require the notification text to be
				// rebuilt from the manager state.
				startForeground();
			}
		}

	};

	/**
	 * Handles a batch of pushed messages in list order. A null or empty list is only logged, and
	 * null entries or types other than the four message classes are skipped.
	 */
	@Override
	public void onResultSuccess(List<ReciveMsg> data) {
		if (data == null || data.isEmpty()) {
			Log.e(TAG, "data is Empty!!!");
		} else {
			for (ReciveMsg reciveMsg : data) {
				if (reciveMsg != null) {
					if (reciveMsg instanceof OfflineMsg) {
						// The IoT session is logged out first, when the client exists, and then
						// the offline content text is broadcast.
						if(App.mHoinIOT!=null){
							App.mHoinIOT.logout();
						}
						OfflineMsg msg = (OfflineMsg) reciveMsg;
						Intent intent = new Intent("ferace_action_offline");
						intent.putExtra("content", msg.content);
						mContext.sendBroadcast(intent);
					} else if (reciveMsg instanceof ChatMsg) {
						ChatMsg msg = (ChatMsg) reciveMsg;
						Intent intent = new Intent("ferace_action_new_chat_msg");
						intent.putExtra("_chat_type", msg.chatType);
						intent.putExtra("_chat_tag", msg.chatTag);
						mContext.sendBroadcast(intent);
						// chatType 1 additionally sets a persistent flag. Every chat message,
						// whatever its type, still posts notification 5.
						if (msg.chatType == 1) {
							SPUtils.setBooleanValue(mContext,
									"_new_single_chat", true);
						}
						Intent mainIntent = new Intent(mContext, MainActivity.class);
						// The chat type travels as the intent action string; for example, chatType
						// 1 gives action "1". Distinct actions also keep the PendingIntents built
						// for different types from being treated as equal.
						mainIntent.setAction(String.valueOf(msg.chatType));
						showNotification(5, mainIntent);
					} else if (reciveMsg instanceof AppUpgradeStatusMsg) {
						AppUpgradeStatusMsg msg = (AppUpgradeStatusMsg) reciveMsg;
						LogUtils.i(TAG,"AppUpgradeStatusMsg:"+msg.toString());
						// Status fields are forwarded unchanged under underscore-prefixed extra
						// keys. The DialUpgradeStatusMsg branch below uses the same keys on a
						// separate action.
						Intent intent = new Intent("ferace_action_app_install_status");
						intent.putExtra("_apppackname", msg.apppackname);
						intent.putExtra("_command", msg.command);
						intent.putExtra("_data", msg.data);
						intent.putExtra("_status", msg.status);
						mContext.sendBroadcast(intent);
					} else if (reciveMsg instanceof DialUpgradeStatusMsg) {
						DialUpgradeStatusMsg msg = (DialUpgradeStatusMsg) reciveMsg;
						LogUtils.i(TAG,"DialUpgradeStatusMsg:"+msg.toString());
						Intent intent = new Intent("ferace_action_dial_install_status");
						intent.putExtra("_apppackname", msg.apppackname);
						intent.putExtra("_command", msg.command);
						intent.putExtra("_data", msg.data);
						intent.putExtra("_status", msg.status);
						mContext.sendBroadcast(intent);

					}

				}

			}
		}

	}

	@Override
	public void onResultFeilad(String errorInfo) {

	}

	/**
	 * Requests the user profile for the current serial number, and sends nothing when mSn is
	 * empty. The callback parses the JSON reply and acts only when retCode is "0". A non-string
	 * reply, any other retCode or a thrown exception leaves user state untouched, and exceptions
	 * are only printed.
	 */
	private void getUserDetailInfo() {
		if(!TextUtils.isEmpty(mSn)) {
			LogUtils.i(TAG, "getUserDetailInfo start");
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("curSn", mSn);
			params.put("appPackName", getPackageName());
			NetWorkManager.getInstance().getUserInfo(params,
					new RequestCallback() {

						@Override
						public void onSuccess(Object object) {
							if (object instanceof String) {
								try {
									Gson gson = new Gson();
									JSONObject jo = new JSONObject((String) object);
									LogUtils.i(TAG, jo.toString());
									String retCode = jo.optString("retCode");
									if ("0".equals(retCode)) {
										UserDetailBean bean = null;
										// local_sn is saved before the data object is read, so it
										// stays stored even if a later parsing step throws.
										SPUtils.setStringValue(mContext,
												"local_sn", mSn);
										// getJSONObject throws when data is missing or is not an
										// object, so that case ends in the catch without updating
										// UserBean.
										jo = jo.getJSONObject("data");
										if (jo != null) {
											bean = new UserDetailBean();
											bean.sn = mSn;
											bean.userId = jo.optString("userId");
											bean.mobileNo = jo.optString("mobileNo");
											bean.email = jo.optString("email");
											LogUtils.i(TAG,"MobileNo:"+bean.mobileNo);
											bean.nickName = jo.optString("nickName");
											bean.photoId = jo.optString("photoId");
											bean.height = jo.optString("height");
											bean.sex = jo.optString("sex");
											bean.cityId = jo.optString("cityId");
											bean.weight = jo.optString("weight");
											bean.signature = jo
													.optString("signature");
											bean.birthday = jo.optString("birthday");

											// optString on an array value returns its JSON text,
											// and on an absent key returns an empty string. Each
											// list is parsed by Gson and appended only when the
											// text is non-empty and parses to non-null.
											String deviceListStr = jo
													.optString("deviceList");
											if (!TextUtils.isEmpty(deviceListStr)) {
												List<DeviceBean> deviceList = gson
														.fromJson(
																deviceListStr,
																new TypeToken<List<DeviceBean>>() {
																}.getType());
												if (deviceList != null) {
													bean.deviceList
															.addAll(deviceList);
												}
											}

											String interestListStr = jo
													.optString("interestList");
											if (!TextUtils
													.isEmpty(interestListStr)) {
												List<String> interestList = gson
														.fromJson(
																interestListStr,
																new TypeToken<List<String>>() {
																}.getType());
												if (interestList != null) {
													bean.interestList
															.addAll(interestList);
												}
											}

											// Only the first userOauthList entry is read. Its
											// thirdPartyDetail is itself JSON text, parsed again
											// unless it is empty or the literal text "null". A
											// first entry that is not an object throws into the
											// catch.
											if (!jo.isNull("userOauthList")) {
												String str = jo.optString("userOauthList");
                                                if(!TextUtils.isEmpty(str)) {
                                                    JSONArray array = new JSONArray(str);
                                                    if (array.length() > 0) {
                                                        JSONObject jsonObject = (JSONObject) array.get(0);
                                                        String thirdstr = jsonObject.optString("thirdPartyDetail");
                                                        if (!TextUtils.isEmpty(thirdstr) && !"null".equals(thirdstr)) {
                                                            JSONObject jnb = new JSONObject(thirdstr);
                                                            bean.oauthName = jnb.optString("oauthName");
                                                            bean.nicknameWx = jnb.optString("nickname");
                                                            bean.oauthId = jnb.optString("openid");
                                                            LogUtils.i(TAG,"bean.oauthName:"+bean.oauthName);
                                                            LogUtils.i(TAG,"bean.nicknameWx:"+bean.nicknameWx);
                                                        }
                                                    }
                                                }
											}
										}
										// The profile is published in order: first the singleton,
										// then the local cache, then the auto_login flag used by
										// the next onCreate, and last the change broadcast for
										// listeners.
										UserBean.getInstance().init(bean);
										UserTempData.cacheUserBean(mContext, bean);
										SPUtils.setBooleanValue(mContext,
												"auto_login", true);
										Intent intent = new Intent("ferace_action_user_info_change");
										sendBroadcast(intent);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFail(ServerError error) {
						}
					});
		}
	}

	/**
	 * Posts a one-off alert whose notify id equals type, so a new chat alert replaces the previous
	 * one. Only type 5 sets text and a tap intent; any other type would post with null content and
	 * no tap action.
	 */
	private void showNotification(int type, Intent intent) {
		String title = getString(com.lanvofen.android.R.string.app_name);
		String content = null;
		PendingIntent actionIntent = null;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.icon).setContentTitle(title);
		switch (type) {
		case 5:
			content = getString(R.string.chat_notify_hint);
			actionIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			break;

		}
		mBuilder.setTicker(content);
		mBuilder.setContentText(content);
		// The sound is the app's raw meeting resource, addressed by an android.resource URI.
		// Vibration and lights use the system defaults.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.meeting);
		mBuilder.setSound(uri);
		mBuilder.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_LIGHTS);
		// Auto-cancel dismisses the alert once it is tapped.
		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(actionIntent);
		mNotificationManager.notify(type, mBuilder.build());
	}

	/**
	 * 根据号码查找联系人
	 */
	private String getPhoneName(final String phoneNumber) {
		// Queries the contacts PhoneLookup filter URI, which matches on phone number, and takes
		// the display name from the first row. The result is null when nothing matches, when the
		// cursor is null or when an exception is caught.
		String name = null;
		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI, phoneNumber);
			final Cursor cur = getContentResolver().query(
					uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (cur == null) {
				LogUtils.i(TAG,"getPhoneName in Cursor is null !!!");
				return null;
			}
			if (cur.getCount() > 0 && cur.moveToFirst()) {
				name = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				Log.d(TAG, "--->" + name + ":" + phoneNumber);
			} else {
				Log.d(TAG, "name is null");
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;

	}

	@Override
	public void onDestroy() {
		// Removes the ongoing notification as the service is destroyed.
		stopForeground(true);
		super.onDestroy();
	}

}

/*
 * Shows one watch face, received as a serialized DialPlateBean, and sends download, upgrade or
 * uninstall requests for it to the current device. setBtnData maps the bean's currstatus string to
 * the button texts and to the request type the main button sends. currstatus is refreshed from two
 * sources: the "ferace_action_dial_install_status" broadcast, and initData polling every 4000 ms
 * on a background HandlerThread while the screen is resumed. onCreate registers the receiver and
 * starts the thread, onResume starts polling only when the bean has a package name, onPause stops
 * it, and onDestroy unregisters, stops polling and quits the thread. mPolling is read and written
 * under the activity's lock.
 */
package com.lanvofen.android.ferace.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.APPViewPagerAdapter;
import com.lanvofen.android.ferace.adapter.DetailImgOneAdapter;
import com.lanvofen.android.ferace.adapter.SpaceItemDecoration;
import com.lanvofen.android.ferace.entity.DeviceBean;
import com.lanvofen.android.ferace.entity.DialPlateBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.android.ferace.utils.TimeUtils;
import com.lanvofen.android.ferace.view.CircleImageView;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DialPalateDetailsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "DialPalateDetailsActivity";
	/**
	 * Delay in milliseconds between starts of consecutive initData queries.
	 */
	private static final int COUNTDOWN_TIME=4000;
	private static final String SOURCE_ANDROID = "32";//来源:安卓
	private static final String TYPE_DOWNLOAD = "1";//【下载工程app】
	private static final String TYPE_DELETE = "2";//【卸载工程app】
	/**
	 * Intent extra key under which the caller passes the DialPlateBean.
	 */
	public static final String LIST_DATA_KEY = "list_data_key";

	private LinearLayoutManager mLinearLayoutManager;
	private DetailImgOneAdapter mAdapter;
	private SpaceItemDecoration mSpaceItemDecoration;
	private LinearLayout mLinearLayout;
	private Button btnDownload;
	private Button mBtnUninstall;
	private DialPlateBean mDialPlateBean;
	//存放图片页面的ViewPager适配器
	private APPViewPagerAdapter mAPPViewPagerAdapter;
	//ViewPager容器
	private ViewPager mViewPager;

	private TextView tvAppName;
	private TextView tvAppCharges;
	private TextView tvAppDownloadNumber;
	private TextView tvAppDesigner;
	private TextView tvVersion;
	private TextView tvUpdateTime;
	/**
	 * Request type the main button sends. setBtnData sets it to null for states where a tap should
	 * send nothing, and downloadDialPlate returns early on null.
	 */
	private String type = null;


	private CircleImageView mCircleImageView;

	private HandlerThread mHandlerThread;
	private Handler mHandlers;
	/**
	 * True from onResume until onPause or onDestroy. Always accessed under synchronized(this) so
	 * mRunnable's reschedule check sees the latest value.
	 */
	private boolean mPolling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_palate_details);
		initTitleBar(R.string.wacth_datail);
		// Can be null when the extra is absent. setupView and onResume then skip their work.
		mDialPlateBean = (DialPlateBean) (getIntent()).getSerializableExtra(LIST_DATA_KEY);
		initView();

		setupView();
		registered();
		// mRunnable is posted to a Handler on this thread's looper, so polling runs off the main
		// thread.
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		mHandlers = new Handler(mHandlerThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		//轮询接口
		if(mDialPlateBean!=null && !TextUtils.isEmpty(mDialPlateBean.getApppackname())){
			// Holds the same lock mRunnable takes before rescheduling, so start and stop are not
			// interleaved with its check.
			synchronized (this) {
				mPolling = true;
				mHandlers.post(mRunnable);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		 synchronized (this) {
			 mPolling = false;
			 // Removes a pending delayed run. A run already executing sees mPolling false and does
			 // not post again.
			 mHandlers.removeCallbacks(mRunnable);
		 }
	}


	private void registered(){
		IntentFilter filter=new IntentFilter();
		// Only this action is handled by mReceiver. The receiver is unregistered in onDestroy.
		filter.addAction("ferace_action_dial_install_status");
		registerReceiver(mReceiver, filter);
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		tvAppName = (TextView) findViewById(R.id.dial_palate_name);
		tvAppCharges = (TextView) findViewById(R.id.dial_palate_charges);
		tvAppDownloadNumber = (TextView) findViewById(R.id.dial_palate_downloadnumber);
		tvAppDesigner = (TextView) findViewById(R.id.dial_palate_designer);
		tvVersion = (TextView) findViewById(R.id.dial_palate_version);
		tvUpdateTime = (TextView) findViewById(R.id.dial_palate_updatetime);
		mCircleImageView = (CircleImageView) findViewById(R.id.dial_plate_img);
		btnDownload = (Button) findViewById(R.id.dial_palate_download_btn);
		mBtnUninstall = (Button) findViewById(R.id.dial_btn_upgradle);
		//设置监听事件
		btnDownload.setOnClickListener(this);
		mBtnUninstall.setOnClickListener(this);
		mViewPager=(ViewPager) findViewById(R.id.dial_viewpager);
		mLinearLayout = (LinearLayout) findViewById(R.id.dial_palate_layoutll);


	}

	private void setupView() {
		//显示图片，开始
		if(mDialPlateBean!=null){
			// Builds one ViewPager page per picture URL. Glide loads each image and falls back to
			// default_image_bg on error.
			if(mDialPlateBean.getPicurl() != null ) {

				//初始化View，利用View容器载入layout
				getLayoutInflater();
				LayoutInflater lf=LayoutInflater.from(this);
				//图片数量
				int size=mDialPlateBean.getPicurl().size();
				//创建arrylist集合，存放inflater出来的view
				ArrayList<View> viewArrayList=new ArrayList<>();
				for (int i=0;i<size;i++){
					//将item_dialdetail_image和viewpager关联起来
					View view1 = lf.inflate(R.layout.item_dialdetail_image,null);
					CircleImageView img= (CircleImageView) view1.findViewById(R.id.imageview);
					Glide.with(mContext).load((String) mDialPlateBean.getPicurl().get(i))
							.error(R.drawable.default_image_bg)
							.into(img);
					viewArrayList.add(view1);
				}
				// 创建viewpager的适配器
				mAPPViewPagerAdapter = new APPViewPagerAdapter(viewArrayList);
				mViewPager.setAdapter(mAPPViewPagerAdapter);
				//默认选择
				mViewPager.setCurrentItem(0);


			}
			// Only a null list hides the picture section. An empty list takes the branch above
			// with zero pages and leaves the section visible.
			if(mDialPlateBean.getPicurl() == null ){
				LogUtils.i(TAG,"getPicurl is NULL");
				// 没有照片，则整个ll布局都gone掉
				mLinearLayout.setVisibility(View.GONE);

			}


			//显示图标
			Glide.with(mContext).load(mDialPlateBean.getIcon()).error(R.drawable.default_image_bg).into(mCircleImageView);
			//应用名字
			tvAppName.setText(mDialPlateBean.getVersion_name());
			//价格
			tvAppCharges.setText(getString(R.string.dial_palate_charges,mDialPlateBean.getPostage()));
			//下载量
			tvAppDownloadNumber.setText(getString(R.string.dial_palate_downloadnumber,mDialPlateBean.getDowncount()));
			//设计师
			tvAppDesigner.setText(getString(R.string.dial_palate_designer,mDialPlateBean.getDesigner()));
			//版本号
			tvVersion.setText(getString(R.string.dial_palate_version,mDialPlateBean.getVersion()));
			//更新时间
			tvUpdateTime.setText(getString(R.string.dial_palate_updatetime,TimeUtils.dateTimeToDate(mDialPlateBean.getLast_update())));
			setBtnData();
		}


	}

	/**
	 * Example: currstatus "11" sets the main button to upgrade with type "1" and reveals the
	 * uninstall button, while "3" or "9" makes the main button send "2". An unlisted status keeps
	 * the previous text and type, and an empty status changes nothing.
	 */
	private void setBtnData(){
		if(!TextUtils.isEmpty(mDialPlateBean.getCurrstatus())){
			// Hidden first so that only status "11" ends with the uninstall button visible.
			mBtnUninstall.setVisibility(View.GONE);
			switch (mDialPlateBean.getCurrstatus()){

				//可显示升级和卸载按钮
				case "11":
					btnDownload.setText(getString(R.string.upgralder));
					mBtnUninstall.setText(getString(R.string.unloading));
					mBtnUninstall.setVisibility(View.VISIBLE);
					type = TYPE_DOWNLOAD;
					break;
				// Statuses "1" and "5" show dial_downloading text and clear type, so taps send no
				// request.
				case "1":
				case "5":
					btnDownload.setText(getString(R.string.dial_downloading));
					type = null;
					break;
				case "2":
					btnDownload.setText(getString(R.string.download_over));
					type = null;
					break;
				case "3":
				case "9":
					btnDownload.setText(getString(R.string.unloading));
					type = TYPE_DELETE;
					break;
				case "6":
				case "10":
				case "4":
					btnDownload.setText(getString(R.string.download));
					type = TYPE_DOWNLOAD;
					break;
				case "7":
					btnDownload.setText(getString(R.string.install_ding));
					type = null;
					break;
				case "8":
					btnDownload.setText(getString(R.string.dial_uninstall));
					type = null;
					break;
				default:
					break;
			}
		}

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dial_palate_download_btn: //下载
				downloadDialPlate(mDialPlateBean,type);
				break;
			case R.id.dial_btn_upgradle://卸载按钮
				// The second button always sends TYPE_DELETE, whatever type currently holds.
				downloadDialPlate(mDialPlateBean,TYPE_DELETE);
				break;
			default:
				break;
		}
	}

	/**
	 * 下载或卸载表盘
	 */
	private void downloadDialPlate(DialPlateBean dialPlateBean,String tyep){
		LogUtils.i(TAG,"TYPE:"+ tyep);
		// A null or empty type means the current state allows no action.
		if(TextUtils.isEmpty(tyep)){
			return;
		}
		DeviceBean deviceBean = UserBean.getInstance().deviceBean;
		// Without a current device there is no sn to address, so only a toast is shown.
		if(deviceBean == null ){
			ToastUtils.show(mContext,getString(R.string.not_bind_curr_devices),Toast.LENGTH_SHORT);
			return;
		}
		//sn, packid, source, type, userid
		HashMap<String,String> pararms = new HashMap<>();
		pararms.put("sn",deviceBean.sn);
		// packid is the bean's id sent as a decimal string.
		pararms.put("packid", String.valueOf(dialPlateBean.getId()));
		pararms.put("type", tyep);
		pararms.put("userid", UserBean.getInstance().userid);
		pararms.put("source", SOURCE_ANDROID);
		NetWorkManager.getInstance().downOrDeleteDialPlate(pararms, new RequestCallback() {
			@Override
			public void onSuccess(Object obj) {
				try {
					// A non-String reply makes the cast throw, and the catch below swallows it
					// without feedback.
					JSONObject jo=new JSONObject((String)obj);
					// A missing retCode defaults to -1, so it is treated as a failure and the
					// server's message is shown.
					int  reCode=jo.optInt("retCode",-1);
					if(reCode==0){
                        ToastUtils.show(mContext,getString(R.string.has_been_issued),Toast.LENGTH_SHORT);

					}else {
						String message=jo.optString("message");
                        ToastUtils.show(mContext,message,Toast.LENGTH_SHORT);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}


			}

			@Override
			public void onFail(ServerError serverError) {

			}
		});
	}

	/**
	 * Queries the status of this watch face's package, sending sn only when a current device
	 * exists. Called from mRunnable on each poll.
	 */
	public void initData() {
		HashMap<String, String> parmars = new HashMap<>();
		DeviceBean deviceBean = UserBean.getInstance().deviceBean;
		if(deviceBean!=null){
			parmars.put("sn", deviceBean.sn);
		}
		parmars.put("packName", mDialPlateBean.getApppackname());

		NetWorkManager.getInstance().getWatchSingle(parmars, new RequestCallback() {
			@Override
			public void onSuccess(Object obj) {
				try {
					JSONObject jo = new JSONObject((String) obj);
					if (jo != null) {
						int retCode = jo.optInt("retCode", -1);
						if (retCode == 0) {
							JSONObject jos = jo.optJSONObject("data");
							// The status is applied only when the reply concerns this bean's
							// package. A missing data object throws and ends in the catch below.
							if (mDialPlateBean.getApppackname().equals(jos.optString("apppackname"))) {
                                String status=jos.optString("currstatus");
								mDialPlateBean.setCurrstatus(status);
								setBtnData();

							}
						}
					}
				} catch (Exception e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });


    }




	/**
	 * Applies status updates pushed for this bean's package. Both extras must be non-empty, and
	 * updates for other packages are ignored.
	 */
	BroadcastReceiver mReceiver=new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			final String action=intent.getAction();

			if("ferace_action_dial_install_status".equals(action)){
                String packname = intent.getStringExtra("_apppackname");
                String status = intent.getStringExtra("_status");
                if( !TextUtils.isEmpty(packname) && !TextUtils.isEmpty(status)){
                    //卸载完成自动 finish
                    if(packname.equals( mDialPlateBean.getApppackname() )){
                        // finish() does not return, so the status is still stored and the buttons
                        // refreshed below.
                        if("10".equals( status )){
                            ToastUtils.show(mContext,R.string.un_install,2);
                            finish();
                        }
                        mDialPlateBean.setCurrstatus(status);
                        setBtnData();

                    }


                }else{
                    LogUtils.i(TAG,"packname and status is NULL");
                }

            }
        }
    };
	Runnable mRunnable =new Runnable() {
		@Override
		public void run() {
			// initData only issues the request. The reply is handled later in its callback, so
			// this run continues at once to rescheduling.
			initData();
			// Each run schedules the next one 4000 ms after the query is issued, not after its
			// reply. The loop ends when polling is stopped in onPause or onDestroy.
			synchronized (DialPalateDetailsActivity.this) {
				// mHandlers is nulled in onDestroy, and this check under the lock keeps a late run
				// from posting to it.
				if (mPolling && mHandlers != null) {
					mHandlers.postDelayed(mRunnable, COUNTDOWN_TIME);
				}
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mReceiver!=null){
			unregisterReceiver(mReceiver);
		}
		// Polling is stopped and the handler cleared under the lock before the thread quits, so a
		// run in progress cannot reschedule.
		synchronized (this) {
			mPolling = false;
			if (mHandlers != null) {
				mHandlers.removeCallbacks(mRunnable);
				mHandlers = null;
			}
		}

		if(mHandlerThread!=null){
			// Ends the looper, discarding any queued run, after the handler has been released
			// above.
			mHandlerThread.quit();
			mHandlerThread = null;
		}

	}
}

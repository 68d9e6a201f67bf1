/*
 * Keeps a local WeChat binding state for the signed-in user. It is derived from UserBean's WeChat
 * nickname at creation and changes only after the server confirms a bind or an unbind. Binding
 * runs a ShareSDK authorization, copies every returned user field into a string map and posts it
 * through updateOAuth. Unbinding asks for confirmation, then calls delOAuth with the stored oauth
 * id. Server replies update the shared UserBean singleton first and then post to mHandler, which
 * flips the state and redraws both rows through ininData.
 */
package com.lanvofen.android.ferace.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.DialogUtil;
import com.lanvofen.android.ferace.utils.LogUtils;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.google.gson.Gson;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows the account's phone number and WeChat binding. Tapping the WeChat row binds through
 * ShareSDK, or offers to unbind when already bound; tapping the phone row of an account with no
 * phone binds one.
 */
public class AccountBindWxActivity extends BaseActivity implements OnClickListener {
    private static final String TAG = "AccountBindWxActivity";
    /**
     * Intent extra holding the title-bar text shown by initTitleBar.
     */
    public static final String TITLE_KEY = "title_key";
    private static final String ACCOUNT_KEY = "account_key";
    /**
     * Decides what a WeChat tap does; it comes only from nicknameWx, so an empty nickname counts
     * as not bound.
     */
    private Bindstatus mBindstatus;

    private RelativeLayout mlayoutWx;//微信账户view

    private RelativeLayout mlayoutPhone;//手机账户view

    private TextView tvPhone;
    private TextView tvWeixin;

    /**
     * Codes posted to mHandler after the server confirms a bind or an unbind.
     */
    private static final int UP_VIEW = 1;
    private static final int UP_VIEW_DELETE = 2;

    /**
     * 通过Handler更新UI
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UP_VIEW:
                    // UserBean already holds the new nickname and oauth id by the time this
                    // message arrives.
                    mBindstatus = Bindstatus.BIND;
                    ininData();
                    break;
                case UP_VIEW_DELETE:
                    // Clearing the nickname in UserBean, not just the local state, makes a later
                    // onCreate also start as not bound; oauthId is left as it was.
                    UserBean.getInstance().nicknameWx = "";
                    mBindstatus = Bindstatus.NOTBIND;
                    ininData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivyt_account_bind);

        String title = getIntent().getStringExtra(TITLE_KEY);
        initTitleBar(title);

        if (TextUtils.isEmpty(UserBean.getInstance().nicknameWx)) {
            mBindstatus = Bindstatus.NOTBIND;
        } else {
            mBindstatus = Bindstatus.BIND;
        }
        initView();
        ininData();
    }

    /**
     * The phone text is set only when a number exists, so an empty number keeps whatever the
     * layout shows. Both WeChat branches use the same colour; only the text differs.
     */
    private void ininData() {

        if (!TextUtils.isEmpty(UserBean.getInstance().mobileNo)) {
            tvPhone.setText(UserBean.getInstance().mobileNo);
        }
        if (mBindstatus == Bindstatus.BIND) {
            tvWeixin.setText(UserBean.getInstance().nicknameWx);
            tvWeixin.setTextColor(getResources().getColor(R.color.btn_themer_color_2));
        } else {
            tvWeixin.setText(getString(R.string.go_bind));
            tvWeixin.setTextColor(getResources().getColor(R.color.btn_themer_color_2));
        }
    }

    private void initView() {
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvWeixin = (TextView) findViewById(R.id.tv_weixin_nickname);

        mlayoutWx = (RelativeLayout) findViewById(R.id.layout);
        mlayoutPhone = (RelativeLayout) findViewById(R.id.account_bind_layoutrl_0);

        mlayoutWx.setOnClickListener(this);
        mlayoutPhone.setOnClickListener(this);
        // Tapping the nickname text acts exactly like tapping the WeChat row.
        tvWeixin.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout://微信
            case R.id.tv_weixin_nickname://微信
                // Bound leads to the unbind confirmation; not bound starts WeChat authorization.
                if (mBindstatus == Bindstatus.BIND) {
                    dialogPOP();
                } else {
                    if (mBindstatus == Bindstatus.NOTBIND) {
                        thirdPartyLogin(Wechat.NAME);
                    }
                }
                break;
            case R.id.account_bind_layoutrl_0:
                // A user with no phone (a WeChat, QQ or Weibo login) binds one here.
                if (TextUtils.isEmpty(UserBean.getInstance().mobileNo)) {
                    // onActivityResult checks only resultCode, so this request code is never
                    // compared and any RESULT_OK return refreshes the rows.
                    startActivityForResult(new Intent(mContext, RegisterOrForgetActivity.class)
                            .putExtra(RegisterOrForgetActivity.KEY, RegisterOrForgetActivity.FLAG_BIND_PWD), 0);
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The phone just bound shows at once.
        if (resultCode == RESULT_OK) {
            ininData();
        }
    }

    private void dialogPOP() {
        DialogUtil.showMsgDialog(this, getString(R.string.what_binding), new DialogUtil.DialogClickListener() {
            @Override
            public void onPositiveClickEd(Dialog dialog, String str) {

            }

            @Override
            public void onPositiveClick(Dialog dialog) {
                // The dialog closes right away without waiting for the server; the rows change
                // only when delthird's reply posts UP_VIEW_DELETE.
                delthird();
                dialog.dismiss();
            }

            @Override
            public void onNegativeClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The map keys come from ShareSDK's user response: openid fills oauthId, unionid fills
     * oauthAccessToken, and the whole map is sent as JSON in thirdPartyDetail. A missing key puts
     * null into params. A non-string reply, a parse error or onFail leaves state unchanged and
     * shows nothing.
     */
    private void updateOAuth(final HashMap<String, String> entry) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", UserBean.getInstance().userid);
        params.put("appPackName", getPackageName());
        params.put("oauthName", entry.get("oauthName"));
        params.put("oauthId", entry.get("openid"));
        params.put("oauthAccessToken", entry.get("unionid"));
        params.put("thirdPartyDetail", new Gson().toJson(entry));
        NetWorkManager.getInstance().updateOAuth(params, new RequestCallback() {
            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) obj);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            ToastUtils.show(mContext, getString(R.string.bind_ok), Toast.LENGTH_SHORT);
                            // UserBean must be updated before the message is posted, because the
                            // handler's ininData reads nicknameWx.
                            UserBean.getInstance().nicknameWx = entry.get("nickname");
                            UserBean.getInstance().oauthId = entry.get("openid");
                            // mHandler was created with the activity, on that thread, so the
                            // redraw runs there rather than in this callback.
                            mHandler.sendEmptyMessage(UP_VIEW);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFail(ServerError arg0) {

            }
        });
    }

    /**
     * Always unbinds under the name "WECHAT" with the oauthId saved at bind time; only retCode "0"
     * posts UP_VIEW_DELETE, and any other code toasts the server message.
     */
    private void delthird() {
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", UserBean.getInstance().userid);
        params.put("oauthName", "WECHAT");
        params.put("oauthId", UserBean.getInstance().oauthId);
        NetWorkManager.getInstance().delOAuth(params, new RequestCallback() {

            @Override
            public void onSuccess(Object o) {
                if (o instanceof String) {
                    try {
                        JSONObject jo = new JSONObject((String) o);
                        String retCode = jo.optString("retCode");
                        if ("0".equals(retCode)) {
                            ToastUtils.show(mContext, getString(R.string.unbundled_ok), Toast.LENGTH_SHORT);
                            mHandler.sendEmptyMessage(UP_VIEW_DELETE);
                        } else {
                            String message = jo.optString("message");
                            ToastUtils.showLong(mContext, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFail(ServerError serverError) {

            }
        });
    }


    /**
     * An empty name is ignored. Removing a valid account clears any cached authorization, so each
     * bind starts a fresh one.
     */
    private void thirdPartyLogin(final String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Log.e(TAG, "----第三方登录-" + name);
        Platform platform = ShareSDK.getPlatform(this, name);
        if (platform.isValid()) {
            platform.removeAccount();
        }

        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onError(Platform plat, int action, Throwable t) {
                Log.e(TAG, "-----onError");
            }

            @Override
            public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
                HashMap<String, String> params = new HashMap<String, String>();
                // Maps the ShareSDK platform name to the server's oauthName; this activity only
                // passes Wechat.NAME, and an unmatched name sets no oauthName.
                if (QQ.NAME.equals(name)) {
                    params.put("oauthName", "QQ");
                } else if (Wechat.NAME.equals(name)) {
                    params.put("oauthName", "WECHAT");
                } else if (SinaWeibo.NAME.equals(name)) {
                    params.put("oauthName", "WEIBO");
                }
                // Every value is turned into a string with String.valueOf, so a null becomes
                // "null"; a response key named oauthName would overwrite the value set above.
                for (Iterator<Map.Entry<String, Object>> iter = res.entrySet().iterator(); iter
                        .hasNext(); ) {
                    Map.Entry<String, Object> entry = iter.next();
                    params.put(entry.getKey(), String.valueOf(entry.getValue()));
                    LogUtils.i(TAG, entry.getKey());
                }
                updateOAuth(params);
            }

            @Override
            public void onCancel(Platform plat, int action) {
                Log.e(TAG, "-----onCancel");
            }
        });
        platform.SSOSetting(true);
        // showUser starts the flow, and its results arrive only through the listener set above,
        // which is why that listener is attached first.
        platform.showUser(null);
    }

    /**
     * Local WeChat binding state, set in onCreate and changed only by mHandler.
     */
    private enum Bindstatus {
        BIND, NOTBIND
    }
}

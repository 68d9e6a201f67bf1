/*
 * Shows a shared post received as the serializable intent extra "bean" and lets the user forward
 * it with a comment. onCreate sets up the title bar and a forward button that starts disabled.
 * initView then wires the comment box, and initData fills the text view and image grid from the
 * bean. Tapping an image opens a photo pager over the same list. Tapping the button sends userid,
 * dynamicid and content through NetWorkManager, with isForward gating repeat sends.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.adapter.PlazaGridImageAdapter;
import com.lanvofen.android.ferace.entity.DynamicBean;
import com.lanvofen.android.ferace.entity.UserBean;
import com.lanvofen.android.ferace.network.NetWorkManager;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.ShuoMClickableSpan;
import com.lanvofen.commcenter.utils.ToastUtils;
import com.s1.lib.internal.RequestCallback;
import com.s1.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardDynamicActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private Button btnMenu;
	private TextView tvContent;

	private GridView mGridView;

	private EditText etComment;

	private DynamicBean mBean;

	/**
	 * Filled once by initData and handed to both the grid adapter and the photo pager, so grid
	 * positions match pager indexes.
	 */
	private ArrayList<String> images = new ArrayList<String>();

	/**
	 * Cleared when a send starts and set back to true on a server error message, success, a JSON
	 * parse failure or onFail; onClick ignores taps while it is false.
	 */
	private boolean isForward = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forward_dynamic);

		mBean = (DynamicBean) getIntent().getSerializableExtra("bean");

		initTitleBar(R.string.forward_dynamic);

		btnMenu = (Button) findViewById(R.id.menu_btn);
		btnMenu.setText(R.string.forward);
		int padding = DensityUtil.dip2px(mContext, 8.0F);
		btnMenu.setPadding(padding, padding, padding, padding);
		btnMenu.setBackgroundResource(R.drawable.bg_fillet_search_border);
		btnMenu.setOnClickListener(this);

		btnMenu.setVisibility(View.VISIBLE);
		// Stays disabled until the comment box holds text; the watcher in initView toggles it from
		// then on.
		btnMenu.setEnabled(false);

		// initView must run first, because initData writes to tvContent and mGridView, which are
		// only assigned there.
		initView();
		initData();
	}

	private void initData() {
		// For a post that itself carries forwarded content, a clickable mention is appended first.
		// The remark name is preferred over the nickname, and "@" is prefixed to the formatted
		// string. The span covers the whole mention.
		if (!TextUtils.isEmpty(mBean.fwcontent)) {
			String name;
			if (TextUtils.isEmpty(mBean.fwremarkname)) {
				name = getString(R.string.at_v, mBean.fwnickname);
			} else {
				name = getString(R.string.at_v, mBean.fwremarkname);
			}
			name = "@" + name;
			SpannableString spannableString = new SpannableString(name);

			ShuoMClickableSpan spen = new ShuoMClickableSpan(this, name,
					mBean.fwuserid, mBean.fwnickname);
			spannableString.setSpan(spen, 0, name.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			tvContent.append(spannableString);
			// Without LinkMovementMethod the clickable span would not receive taps.
			tvContent.setMovementMethod(LinkMovementMethod.getInstance());

			tvContent.setVisibility(View.VISIBLE);
		}

		if (!TextUtils.isEmpty(mBean.description)) {
			tvContent.append(mBean.description);
			tvContent.setVisibility(View.VISIBLE);
		}

		// contenturl holds one path or a comma-separated list, so "a.jpg,b.jpg" yields two grid
		// cells and "a.jpg" yields one.
		if (!TextUtils.isEmpty(mBean.contenturl)) {
			String path = mBean.contenturl;
			if (path.contains(",")) {
				String[] paths = path.split(",");

				images.addAll(Arrays.asList(paths));
			} else {
				images.add(path);
			}

			mGridView.setVisibility(View.VISIBLE);

			mGridView.setAdapter(new PlazaGridImageAdapter(mContext, images));

			mGridView.setOnItemClickListener(this);
		}
	}

	private void initView() {
		tvContent = (TextView) findViewById(R.id.content_tv);

		mGridView = (GridView) findViewById(R.id.gridview);

		etComment = (EditText) findViewById(R.id.comment_et);
		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Called on every edit, so clearing the box, including setText(null) in
				// hideEditView, disables the button again.
				btnMenu.setEnabled(!TextUtils.isEmpty(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		Intent intent = new Intent(mContext, PhotoPagerActivity.class);
		intent.putExtra("_flag", 0);
		intent.putStringArrayListExtra("image_list", images);
		// The tapped position lets the pager open on that same image.
		intent.putExtra("current_item", position);
		intent.putExtra("extra_image_save", true);
		startActivity(intent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu_btn:
			if (isForward) {
				forwardDynamic();
			}
			break;
		}
	}

	private void forwardDynamic() {
		isForward = false;
		// Without a bean there is no dynamicid to send, so a failure toast is shown and the input
		// is cleared instead.
		if (mBean == null) {
			ToastUtils.showLong(mContext, R.string.send_fail);
			hideEditView(true);
			return;
		}
		String content = etComment.getText().toString();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", UserBean.getInstance().userid);
		params.put("dynamicid", mBean.id);
		params.put("content", content);
		NetWorkManager.getInstance().forwardDynamic(params,
				new RequestCallback() {

					@Override
					public void onSuccess(Object object) {
						if (object instanceof String) {
							try {
								JSONObject jo = new JSONObject((String) object);
								// A missing retCode defaults to -1, so only an explicit 0 counts
								// as success; any other value shows the server's message.
								int retCode = jo.optInt("retCode", -1);
								String message = jo.optString("message");
								if (retCode == 0) {
									ToastUtils.showLong(mContext,
											R.string.forward_success);
									isForward = true;
									hideEditView(true);
									// On success the input is cleared and the screen closes.
									finish();
								} else {
									isForward = true;
									ToastUtils.showLong(mContext, message);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								isForward = true;
								ToastUtils.showLong(mContext, R.string.send_fail);
							}
						}
					}

					@Override
					public void onFail(ServerError error) {
						isForward = true;
					}
				});
	}

	/**
	 * Hides the soft keyboard and optionally clears the comment input.
	 */
	private void hideEditView(boolean flag) {
		ContextUtil.hideSoftKeyBroad(mContext, etComment);
		if (flag) {
			etComment.setText(null);
		}
	}
}

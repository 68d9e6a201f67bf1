/*
 * Edits a single text value passed in by the caller and returns it as a string. The extras set the
 * title, initial text, hint, maximum length and an optional phone keypad. Finish hides the
 * keyboard, then posts a message delayed by 50 ms. NoticeHandler reads the text when that message
 * arrives, sets RESULT_OK and closes. The title-bar back action hides the keyboard and closes
 * without setting a result.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.utils.ContextUtil;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.utils.EmojiFilter;

public class InfoEditActivity extends BaseActivity {
  public static final String EXTRA_TITLE = "_title";
  public static final String EXTRA_INPUT_TYPE = "_input_type";
  public static final String EXTRA_VALUE = "_value";
  public static final String EXTRA_HINT = "_hint";
  public static final String EXTRA_RESULT = "_result";
  public static final String EXTRA_LENGTH = "_length";
  private EditText mEditText;
  private TextView mTextView;
  private NoticeHandler mHandler = null;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_edit);
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    String value = getIntent().getStringExtra(EXTRA_VALUE);
    String hint = getIntent().getStringExtra(EXTRA_HINT);
    // Falls back to 20 characters when the caller gives no length.
    int length = getIntent().getIntExtra(EXTRA_LENGTH, 20);
    boolean isIntPutNumber = getIntent().getBooleanExtra(EXTRA_INPUT_TYPE, false);
    Button button = (Button) findViewById(R.id.menu_btn);
    button.setText(R.string.finish);
    button.setTextColor(getResources().getColor(R.color.black));
    int padding = DensityUtil.dip2px(mContext, 10);
    button.setPadding(padding, padding, padding, padding);
    button.setVisibility(View.VISIBLE);
    mHandler = new NoticeHandler();
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        hideSoftKeyBroad(mEditText);
        // The text is read only when the delayed message is handled, about 50 ms after the
        // keyboard-hide call, not at the moment of the click.
        mHandler.sendEmptyMessageDelayed(0, 50);
      }
    });
    initTitleBar(title, new View.OnClickListener() {
      @Override public void onClick(View v) {
        hideSoftKeyBroad(mEditText);
        // No setResult is made on this path, so the caller receives the default RESULT_CANCELED.
        finish();
      }
    });
    mEditText = (EditText) findViewById(R.id.edit_et);
    mTextView = (TextView) findViewById(R.id.hint_tv);
    mEditText.setText(value);
    mTextView.setText(hint);
    // Replaces any filters set by the layout. With the default length the field accepts at most 20
    // characters, and EmojiFilter also applies to every edit.
    mEditText.setFilters(
        new InputFilter[] { new InputFilter.LengthFilter(length), new EmojiFilter() });
    // When the extra is true, the text stays editable but the keyboard switches to the phone-style
    // pad.
    if (isIntPutNumber) {
      mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
    }
  }

  /**
   * The handler is constructed in onCreate, so it runs on the main thread. Any message triggers
   * the result, whatever its what value.
   */
  class NoticeHandler extends Handler {
    @Override public void handleMessage(Message msg) {
      Intent data = new Intent();
      data.putExtra(EXTRA_RESULT, mEditText.getText().toString());
      setResult(RESULT_OK, data);
      finish();
    }
  }

  /**
   * Passes the mEditText field to ContextUtil instead of the editText argument.
   */
  private void hideSoftKeyBroad(EditText editText) {
    ContextUtil.hideSoftKeyBroad(this, mEditText);
  }
}

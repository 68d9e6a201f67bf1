/*
 * Shows a two-choice gender picker that starts with the button matching the caller's value
 * checked. Pressing finish returns the checked radio button's id as the result and closes the
 * screen.
 */
package com.lanvofen.android.ferace.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.BaseActivity;
import com.lanvofen.android.ferace.utils.DensityUtil;
import com.lanvofen.android.ferace.view.MultiLayoutRadioGroup;

public class InfoChooseSexActivity extends BaseActivity {
  public static final String EXTRA_TITLE = "_title";
  public static final String EXTRA_INPUT_TYPE = "_input_type";
  public static final String EXTRA_VALUE = "_value";
  public static final String EXTRA_HINT = "_hint";
  public static final String EXTRA_RESULT = "_result";
  private TextView mTextView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_choose_sex);
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    String hint = getIntent().getStringExtra(EXTRA_HINT);
    String value = getIntent().getStringExtra(EXTRA_VALUE);
    final MultiLayoutRadioGroup radioGroup = (MultiLayoutRadioGroup) findViewById(R.id.raido_group);
    // Only an exact match with the male string checks the male button. Any other value, including
    // a missing extra (null), checks the other button.
    if (getString(R.string.male).equals(value)) {
      radioGroup.check(R.id.male_rb);
    } else {
      radioGroup.check(R.id.fowle_rb);
    }
    Button button = (Button) findViewById(R.id.menu_btn);
    button.setText(R.string.finish);
    button.setTextColor(getResources().getColor(R.color.black));
    // Converts 10dp to pixels for the screen density, and uses it as equal padding on all four
    // sides.
    int padding = DensityUtil.dip2px(mContext, 10);
    button.setPadding(padding, padding, padding, padding);
    button.setVisibility(View.VISIBLE);
    button.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent data = new Intent();
        // The result is a view resource id, not text, so the caller has to compare it against the
        // two radio button ids.
        data.putExtra(EXTRA_RESULT, radioGroup.getCheckedRadioButtonId());
        setResult(RESULT_OK, data);
        finish();
      }
    });
    initTitleBar(title);
    mTextView = (TextView) findViewById(R.id.hint_tv);
    mTextView.setText(hint);
  }
}

/*
 * Builds an input row from layout_custom_edittext: a top hint label, the edit field, a checkbox
 * that toggles password masking, an optional menu label and an underline image. Styled attributes
 * are read once in initView and routed through the public setters. A focus listener then keeps the
 * top label, the field's own hint and the underline image in step with focus. The chosen input
 * type is stored during attribute parsing and applied to the field only at the end of initView.
 */
package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hoinnet.android.cmcc.wear.R;

public class CustomEditText extends LinearLayout {

    private final String TAG = "CustomEditText";

    private TextView mHintTv;
    private EditText mValueEt;
    private CheckBox mCheckBox;
    private TextView mMenuTv;
    private ImageView mLineIv;
    /**
     * Holds a resource ID, not a colour value; the focus listener passes it to setImageResource on
     * the underline image.
     */
    private int mLineHasFocusColor = R.color.theme;
    private int mLineUnfocusColor = R.color.tv_color;

    /**
     * This hint is kept here because gaining focus clears the field's hint, and losing focus
     * restores it from this field.
     */
    private CharSequence mEdtHintText;
    private ColorStateList mEdtHintTextColor;
    private Drawable mCboxDrawable;

    /**
     * -1 means no length filter was installed; only positive values add one.
     */
    private int mMaxlength = -1;
    private int mInputType = InputType.TYPE_CLASS_TEXT;

    public CustomEditText(Context context) {
        super(context);
        initView(null);
    }

    public CustomEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    private void initView(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_edittext, this, true);
        mHintTv = findViewById(R.id.edt_hint_tv);
        mValueEt = findViewById(R.id.edt_value);
        mCheckBox = findViewById(R.id.edt_cbox);
        mMenuTv = findViewById(R.id.edt_menu_tv);
        mLineIv = findViewById(R.id.edt_line_iv);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CustomEditText);
        if (ta != null) {
            int count = ta.getIndexCount();
            for (int i = 0; i < count; i++) {
                // 索引对应 R.styleable.CustomEditText 中的属性顺序
                int attr = ta.getIndex(i);
                // Adding or reordering attributes in the styleable shifts these index numbers, so
                // every case must be rechecked after such a change.
                switch (attr) {
                    case 1:
                        setHint(ta.getText(attr));
                        break;
                    case 7:
                        setText(ta.getText(attr));
                        break;
                    case 10:
                        setTopHint(ta.getText(attr));
                        break;
                    case 6:
                        setMenuText(ta.getText(attr));
                        break;
                    case 3:
                        // Both line resources are only stored here and first show up at the next
                        // focus change; the underline is not redrawn during parsing.
                        mLineHasFocusColor = ta.getResourceId(attr, mLineHasFocusColor);
                        break;
                    case 4:
                        mLineUnfocusColor = ta.getResourceId(attr, mLineUnfocusColor);
                        break;
                    case 9:
                        setHintTextColor(ta.getColorStateList(attr));
                        break;
                    case 11:
                        setTopHintTextColor(ta.getColorStateList(attr));
                        break;
                    case 8:
                        setEdtTextColor(ta.getColorStateList(attr));
                        break;
                    case 0:
                        setCboxDrawable(ta.getDrawable(attr));
                        break;
                    case 5:
                        // The -1 default leaves the field without a length filter when the
                        // attribute has no usable value.
                        setMaxlength(ta.getInt(attr, -1));
                        break;
                    case 2:
                        // This only records mInputType; the field receives it when the loop ends,
                        // further down. An unrecognised string keeps the plain-text default.
                        setInputType(ta.getString(attr));
                        break;
                }
            }
            ta.recycle();
        }

        // When checked, the field shows plain text; when unchecked, it masks the text. After the
        // swap the cursor is put back after the last character, and an empty field is skipped.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "onCheckedChanged: ");
                if (isChecked) {
                    mValueEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mValueEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                String value = mValueEt.getText().toString();
                if (!TextUtils.isEmpty(value)) {
                    mValueEt.setSelection(value.length());
                }
            }
        });

        mValueEt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                //有焦点时，才显示顶部提示文本
                mHintTv.setVisibility(hasFocus ? VISIBLE : GONE);

                //有焦点，不显示提示文本
                // 没有焦点，显示提示文本
                mValueEt.setHint(hasFocus ? null : mEdtHintText);
                // The underline image switches between the two stored line resources depending on
                // focus.
                mLineIv.setImageResource(hasFocus ? mLineHasFocusColor : mLineUnfocusColor);
            }
        });

        // This must run after the attribute loop, or an inputType from XML would never reach the
        // field. setInputType(String) is private, so this line is the only place the value is
        // applied.
        mValueEt.setInputType(mInputType);
    }

    public CharSequence getTopHint() {
        return mHintTv.getText();
    }

    /**
     * 设置提示文本
     */
    public void setTopHint(CharSequence topHint) {
        mHintTv.setText(topHint);
    }

    public void setTopHint(int resid) {
        // Resolves the resource ID to text and delegates to the CharSequence overload.
        setTopHint(getResources().getText(resid));
    }

    public void setTopHintTextColor(ColorStateList topHintTextColor) {
        // A null colour list leaves the label's current colour unchanged; the same holds for the
        // other colour setters.
        if (topHintTextColor != null) {
            mHintTv.setTextColor(topHintTextColor);
        }
    }

    public CharSequence getText() {
        return mValueEt.getText();
    }

    public void setText(CharSequence text) {
        mValueEt.setText(text);
    }

    public void setEdtTextColor(ColorStateList edtTextColor) {
        if (edtTextColor != null) {
            mValueEt.setTextColor(edtTextColor);
        }
    }

    public CharSequence getHint() {
        return mValueEt.getHint();
    }

    /**
     * 设置编辑框的提示文本
     */
    public void setHint(CharSequence edtHintText) {
        // Storing the hint first lets the focus listener restore it later, even after focus has
        // cleared it.
        mEdtHintText = edtHintText;
        mValueEt.setHint(edtHintText);
    }

    public void setHint(int resid) {
        setHint(getResources().getText(resid));
    }

    public void setHintTextColor(ColorStateList edtHintTextColor) {
        mEdtHintTextColor = edtHintTextColor;
        if (edtHintTextColor != null) {
            mValueEt.setHintTextColor(edtHintTextColor);
        }
    }

    public void setCboxDrawable(Drawable cboxDrawable) {
        mCboxDrawable = cboxDrawable;
        // The checkbox is only made visible when a drawable is given; passing null does not hide
        // one that is already shown.
        if (cboxDrawable != null) {
            mCheckBox.setButtonDrawable(cboxDrawable);
            mCheckBox.setVisibility(VISIBLE);
        }
    }

    public void setMenuText(CharSequence text) {
        mMenuTv.setText(text);
        // The menu label becomes visible whenever this is called, even with empty text.
        mMenuTv.setVisibility(VISIBLE);
    }

    public TextView getMenu() {
        return mMenuTv;
    }

    public void setLineHasFocusColor(int lineHasFocusColor) {
        // Expects a resource ID usable by setImageResource, and takes effect at the next focus
        // change.
        mLineHasFocusColor = lineHasFocusColor;
    }

    public void setLineUnfocusColor(int lineUnfocusColor) {
        mLineUnfocusColor = lineUnfocusColor;
    }

    public int getMaxlength() {
        return mMaxlength;
    }

    public void setMaxlength(int maxlength) {
        this.mMaxlength = maxlength;
        // A positive length replaces every existing filter with a single LengthFilter, so 11 caps
        // input at 11 characters. Zero or a negative value leaves the current filters as they are.
        if (maxlength > 0) {
            mValueEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
        }
    }

    private void setInputType(String inputType) {
        Log.d(TAG, "setInputType: " + inputType);
        if ("phone".equals(inputType)) {
            mInputType = InputType.TYPE_CLASS_PHONE;
        } else if ("textPassword".equals(inputType)) {
            mInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if ("number".equals(inputType)) {
            mInputType = InputType.TYPE_CLASS_NUMBER;
        }
    }

    public void addTextChangedListener(TextWatcher textWatcher){
        mValueEt.addTextChangedListener(textWatcher);
    }

}

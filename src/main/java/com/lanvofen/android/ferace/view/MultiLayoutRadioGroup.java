package com.lanvofen.android.ferace.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose RadioButtons may sit in nested layouts (a RadioGroup only sees its direct
 * children): checking one, by tap or by check(id), unchecks the others.
 */
public class MultiLayoutRadioGroup extends LinearLayout {
    private int mCheckedId = View.NO_ID;
    private boolean mUpdating;

    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (isChecked && !mUpdating) {
                check(button.getId());
            }
        }
    };

    public MultiLayoutRadioGroup(Context context) {
        super(context);
    }

    public MultiLayoutRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bind(this, View.NO_ID);
    }

    public void check(int id) {
        mUpdating = true;
        bind(this, id);
        mUpdating = false;
        mCheckedId = id;
    }

    public int getCheckedRadioButtonId() {
        return mCheckedId;
    }

    /** Hooks every RadioButton below group; with an id, checks that one and unchecks the rest. */
    private void bind(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                button.setOnCheckedChangeListener(mChildListener);
                if (id != View.NO_ID) {
                    button.setChecked(button.getId() == id);
                } else if (button.isChecked()) {
                    mCheckedId = button.getId();
                }
            } else if (child instanceof ViewGroup) {
                bind((ViewGroup) child, id);
            }
        }
    }
}

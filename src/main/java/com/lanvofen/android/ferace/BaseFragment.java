/*
 * Fragment base that stores the attached activity in mActivity and offers a typed findViewById
 * over mView, which subclasses must assign before calling it.
 */
package com.lanvofen.android.ferace;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
    protected Activity mActivity;
    protected View mView;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity=activity;
    }

    public <T extends View> T findViewById(int res){
        return (T) mView.findViewById(res);
    }
}

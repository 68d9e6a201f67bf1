package com.lanvofen.android.ferace.activity;

/**
 * The training-plan page: a web page whose "url" extra SettingsFragment passes, shown as
 * WebViewActivity shows its pages.
 */
public class SportPlanActivity extends WebViewActivity {
}

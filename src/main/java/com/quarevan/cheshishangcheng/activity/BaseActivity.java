package com.quarevan.cheshishangcheng.activity;

import android.app.Activity;

/**
 * 基础Activity
 */
public class BaseActivity extends Activity {
}

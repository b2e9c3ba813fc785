package com.pelvevia.android.ui;

/**
 * 基本 fragment activity: 与 BaseActivity 相同 (json 解析, 加载框, toast, 网络监测), 其已基于 SherlockFragmentActivity.
 */
public class BaseFragmentActivity extends BaseActivity {
}

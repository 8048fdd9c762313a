package org.zennerio.zxing.android;

import android.app.Activity;

/**
 * 扫描界面：结果处理类以它为宿主
 */
public class CaptureActivity extends Activity {
}

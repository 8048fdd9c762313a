/*
 * Base of the scan result handlers. Each subclass constructor stores its host CaptureActivity, its
 * parsed result and a raw Result here, once, in final fields.
 */
package org.zennerio.zxing.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import org.zennerio.zxing.android.CaptureActivity;

/**
 * 结果处理基类
 */
public abstract class ResultHandler {
    private final CaptureActivity activity;
    private final ParsedResult result;
    private final Result rawResult;

    ResultHandler(CaptureActivity activity, ParsedResult result) {
        // Delegates with a null raw Result.
        this(activity, result, null);
    }

    ResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
        this.activity = activity;
        this.result = result;
        this.rawResult = rawResult;
    }
}

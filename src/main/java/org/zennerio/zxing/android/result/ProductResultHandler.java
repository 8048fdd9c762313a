/*
 * Its constructor forwards all three values, including the raw ZXing Result, to the three-argument
 * ResultHandler constructor.
 */
package org.zennerio.zxing.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

import org.zennerio.zxing.android.CaptureActivity;

public final class ProductResultHandler extends ResultHandler {
    public ProductResultHandler(CaptureActivity activity, ParsedResult result, Result rawResult) {
        super(activity, result, rawResult);
    }
}

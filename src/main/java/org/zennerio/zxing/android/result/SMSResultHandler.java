/*
 * The constructor forwards the CaptureActivity and parsed result to ResultHandler, and the raw
 * Result stays null.
 */
package org.zennerio.zxing.android.result;

import com.google.zxing.client.result.ParsedResult;

import org.zennerio.zxing.android.CaptureActivity;

public final class SMSResultHandler extends ResultHandler {
    public SMSResultHandler(CaptureActivity activity, ParsedResult result) {
        super(activity, result);
    }
}

/*
 * Forwards the activity and parsed result to ResultHandler's two-argument constructor, so no raw
 * Result is kept.
 */
package org.zennerio.zxing.android.result;

import com.google.zxing.client.result.ParsedResult;

import org.zennerio.zxing.android.CaptureActivity;

public final class URIResultHandler extends ResultHandler {
    public URIResultHandler(CaptureActivity activity, ParsedResult result) {
        super(activity, result);
    }
}

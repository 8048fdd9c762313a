/*
 * Checks that ResultHandlerFactory chooses a handler class from the scanned text and barcode
 * format, covering a URL, a phone link, a Wi-Fi setting, plain text and a book number.
 */
package org.zennerio.zxing.android.result;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zennerio.zxing.android.CaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultHandlerFactoryTest {
    /**
     * Built without running its lifecycle; the factory receives it unstarted.
     */
    private final CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).get();

    private Class<?> handlerOf(String text, BarcodeFormat format) {
        // The Result carries no raw bytes or points; the handler chosen here depends on text and
        // format alone.
        return ResultHandlerFactory.makeResultHandler(activity, new Result(text, null, null, format)).getClass();
    }

    @Test
    public void eachScannedTypeGetsItsHandler() {
        assertEquals(URIResultHandler.class, handlerOf("http://127.0.0.1:8080/index.html", BarcodeFormat.QR_CODE));
        assertEquals(TelResultHandler.class, handlerOf("tel:+8613800000000", BarcodeFormat.QR_CODE));
        assertEquals(WifiResultHandler.class, handlerOf("WIFI:S:mall;T:WPA;P:secret;;", BarcodeFormat.QR_CODE));
        assertEquals(TextResultHandler.class, handlerOf("hello mall", BarcodeFormat.QR_CODE));
        // Thirteen digits starting with 978, scanned as EAN_13, map to the ISBN handler rather
        // than plain text.
        assertEquals(ISBNResultHandler.class, handlerOf("9780201379624", BarcodeFormat.EAN_13));
    }
}

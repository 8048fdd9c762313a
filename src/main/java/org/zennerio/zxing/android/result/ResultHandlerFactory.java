/*
 * Turns a raw ZXing decode result into a handler for its content type. makeResultHandler parses
 * the raw Result with ZXing's ResultParser, then switches on the parsed type to build one handler
 * bound to the activity. The product and ISBN handlers also receive the raw result, as does the
 * text fallback. Because of the default branch, each parsed type ends up with some handler.
 */
package org.zennerio.zxing.android.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import org.zennerio.zxing.android.CaptureActivity;

/**
 * 处理结果工厂.
 * 根据结果类型实例化相应的处理实例对象.
 *
 */
public final class ResultHandlerFactory {

    /**
     * Static-only factory; the private constructor blocks instantiation.
     */
    private ResultHandlerFactory() {
    }
    
    private static ParsedResult parseResult(Result rawResult) {
        return ResultParser.parseResult(rawResult);
    }

    public static ResultHandler makeResultHandler(CaptureActivity activity, Result rawResult) {
        ParsedResult result = parseResult(rawResult);
        
        ResultHandler ret = null;
        
        switch (result.getType()) {
                
	        case ADDRESSBOOK:
	            ret = new AddressBookResultHandler(activity, result); 
	        break;
            case EMAIL_ADDRESS:
            	ret = new EmailAddressResultHandler(activity, result);
            break;
            case PRODUCT:
            	ret = new ProductResultHandler(activity, result, rawResult);
            break;
            case URI:
            	ret = new URIResultHandler(activity, result);
            break;
	        case GEO:
	            ret = new GeoResultHandler(activity, result);
	        break;
	        case TEL:
	        	ret = new TelResultHandler(activity, result);
            break;
	        case SMS:
	        	ret = new SMSResultHandler(activity, result);
            break;
	        case CALENDAR:
	        	ret = new CalendarResultHandler(activity, result);
            break;
	        case WIFI:
	        	ret = new WifiResultHandler(activity, result);
			break;
	        case ISBN:
	        	ret = new ISBNResultHandler(activity, result, rawResult);													
			break;
	        // Any type without its own case here, plain text included, gets the text handler,
	        // which also keeps the raw result.
	        default:
	    		ret = new TextResultHandler(activity, result, rawResult);
	    	
        }
        
        return ret;
    }

}

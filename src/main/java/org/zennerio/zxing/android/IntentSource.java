/*
 * Names where a capture request came from: a native app intent, or none.
 */
package org.zennerio.zxing.android;

/**
 * 区分源意图类型.
 */
enum IntentSource {

    NATIVE_APP_INTENT,
    NONE
    
}

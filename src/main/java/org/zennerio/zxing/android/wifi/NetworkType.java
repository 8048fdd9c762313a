/*
 * Maps a Wi-Fi security type string to one of three kinds.
 */
package org.zennerio.zxing.android.wifi;

enum NetworkType {    
    WEP,
    WPA,
    NO_PASSWORD;

    /**
     * Matching is exact and case-sensitive: null and "nopass" give NO_PASSWORD, while "WPA" and
     * "WEP" map to their own values. Anything else, even "wpa", throws IllegalArgumentException.
     */
    static NetworkType forIntentValue(String networkTypeString) {
        if (networkTypeString == null) {
            return NO_PASSWORD;
        }
        if ("WPA".equals(networkTypeString)) {
            return WPA;
        }
        if ("WEP".equals(networkTypeString)) {
            return WEP;
        }
        if ("nopass".equals(networkTypeString)) {
            return NO_PASSWORD;
        }
        throw new IllegalArgumentException(networkTypeString);
    }
}

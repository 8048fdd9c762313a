/*
 * Converts one point between coordinate systems with a fixed offset and small trigonometric
 * corrections to its polar form.
 */
package com.weldenix.plugin.utils;

/**
 * 坐标转换
 */
public class CoordinateConvert {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 百度坐标(BD-09)转火星坐标(GCJ-02)
     * @return {lat, lon}
     */
    public static double[] bd092GCJ(double lat, double lon) {
        // For lat 39.915 and lon 116.404, x is 116.3975 and y is 39.909 before the corrections.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}

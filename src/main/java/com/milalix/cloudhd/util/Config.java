/*
 * Holds app-wide constants; LogUtils reads DEBUG to decide whether debug and verbose output is
 * written.
 */
package com.milalix.cloudhd.util;

public class Config {
    public static final boolean DEBUG = false;
    public static final int CONNECTION_TIMEOUT = 5000;
    public static final int MAX_CACHED_DATA = 1000000;
    public static final String VERSION_URL = "https://androidquery.appspot.com/api/market?app=com.milalix.cloudhd";
}

/*
 * Server endpoints built from one base address, taken from the base.url system property when set;
 * the three URLs ending in token= expect the token appended directly.
 */
package com.dramebex.manager.utils;

public class Constants {

    public static final String BASE_URL = System.getProperty("base.url", "http://sync-server.example");
    public static final String LOGIN_URL = BASE_URL + "/dy-manager/REST/LoginTokenSiteManager";
    public static final String PUSH_DATA_SERVER_URL = BASE_URL + "/dy-manager/LCPSiteManagerLog?token=";
    public static final String CURRENT_TIME_URL = BASE_URL + "/dy-manager/REST/CurrentTimeData?token=";
}

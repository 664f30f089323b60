package com.zalletra;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.xtourmaker.latebirds";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "B2B";
    public static final int VERSION_CODE = 1126;
    public static final String VERSION_NAME = "6.2.0";
    public static final String CustomerId = "YOUR_CUSTOMER_ID";
    public static final boolean doorLock = true;
    public static final long SOURCE_VERSION = 2204011629L;
    public static final boolean ACTIVATE_REMOTE_LOGS = Boolean.parseBoolean("false");
    public static final boolean PRE_DOWNLOAD_AUDIOS = Boolean.parseBoolean("false");
    public static final boolean allowCustomerSet = Boolean.parseBoolean("false");
    public static final String GDPR_URL_LABEL = null;
    public static final String UPDATE_CHANNEL = "release";
    public static final boolean NOTIFY_EVERY_INSIDE = Boolean.parseBoolean("false");
    public static final boolean PROD = Boolean.parseBoolean("true");
    public static final String GIT = "55b9b4bf9";
    public static final boolean IS_B2B = true;
    public static final boolean IS_GUEST_APP = false;
    public static final int APPID = 1233;
    public static final String GCM_PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";
    public static final String FCM_PROJECT_NUMBER = "YOUR_FCM_PROJECT_NUMBER";
    public static final boolean TACTAL = false;
    public static final boolean SFDC = false;
    public static final String SFDC_APPID = null;
    public static final String SFDC_ENDPOINT = null;
    public static final String SFDC_MID = null;
    public static final String SFDC_TOKEN = null;
}

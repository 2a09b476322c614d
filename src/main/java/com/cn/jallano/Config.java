/*
 * Static settings shared by the update and boot code. The final constants hold the version
 * numbers, server roots and update labels for each region. The non-final fields start with the
 * values given here and can be reassigned at runtime by other code. APP_DATA_PATH is the base
 * folder that TowerActivity.getWritablePath builds on.
 */
package com.cn.jallano;

public class Config
{
    /** RESOURCE INFO **/
    public static final int APK_VERSION_CN = 24;
    /**
     * CN, WB and KR each have a matching version, URL root and update label below.
     */
    public static final int APK_VERSION_WB = 1;
    public static final int APK_VERSION_KR = 2;
    public static final String URL_ROOT_KR = "http://203.0.113.2";
    public static final String URL_ROOT_WB = "http://203.0.113.3";
    public static final String URL_ROOT_CN = "http://203.0.113.1";
    public static final String PLATFORM = "hireal";
    public static final String UPDATE_LABEL_WB = "乐战三国";
    public static final String UPDATE_LABEL_KR = "러시삼국";
    public static final String UPDATE_LABEL_CN = "塔防三国传";
    public static final String UPGRADE_ENVIROMENT_LANGUAGE = "cn";
    /**
     * URL_ROOT, URL_RESOURCE_ROOT and ASSETS_ROOT are left to be filled in at runtime.
     */
    public static String       URL_ROOT    = "";

    public static String       RESOURCE_VERSION_FILE_NAME  = "resVersion.xml";
    public static String       RESOURCE_VERSION_SAVE_PATH  = "/assets/resVersion.xml";
    public static String       RESOURCE_VERSION_LOAD_PATH = "jallanoUpgrade/cn/res/resVersion.zip";
    public static String       URL_RESOURCE_ROOT = "";
    public static String       ASSETS_ROOT = "";

    public static String       TARGET            = "android";
    public static String       TARGET_DEFAULT    = "android";

    /**
     * Resolutions are written as width*height, for example "854*480".
     */
    public static String       RESOLUTION        = "854*480";
    public static String       RESOLUTION_DEFAULT = "854*480";

    /**
     * Each setting that has a *_DEFAULT partner keeps its starting value in that partner.
     */
    public static int          APK_VERSION       = 1;
    public static int          APK_VERSION_DEFAULT = 0;

    public static String       VER_TAG           = "s1";
    public static String       VER_TAG_DEFAULT    = "s1";

    public static String       SERVER_VERSION_FILE_PATH  = "jallanoUpgrade/cn/xml/";
    public static String       SERVER_VERSION_FILE_NAME  = "serverVersions.xml";

    public static String       CLIENT_VERSION_FILE_NAME  = "ClientVersion.xml";

    public static String 	   APP_DATA_PATH = "";

}

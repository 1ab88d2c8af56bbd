/*
 * Shared values for the app: the decision-id Intent extra and its default, the lower and upper
 * limits on option count, the storage file and preference names and keys, and the app link that
 * ExportUtils puts at the top of shared text.
 */
package com.cyvanex.tinydecisions.util;

public class Constants {
    public static final long DEFAULT_DECISION_ID = -1;
    /**
     * The package-name prefix keeps this extra key apart from keys used by other components.
     */
    public static final String EXTRA_DECISION_ID = "com.cyvanex.tinydecisions.EXTRA_DECISION_ID";

    /** 定义不同内购版本的VERSION */
    public static final int INAPP_VERSION = 3;
    /** 选项数量限制最小 */
    public static final int MIN_OPTIONS = 2;
    /** 选项数量限制最大 */
    public static final int MAX_OPTIONS = 50;

    /** 决定列表的存储文件名称 */
    public static final String INTERNAL_STOREAGE_DB = "decision_list";
    /** SharePrefence文件名称 */
    public static final String SP_NAME = "decision_sp";
    /** SharePrefence当前选择的决定编号Key */
    public static final String SP_KEY_SELECTED_DECISION_ID = "SP_KEY_SELECTED_DECISION_ID";
    /** SharePrefence是否买断内购值Key */
    public static final String SP_KEY_PURCHASE = "SP_KEY_PURCHASE";
    /** SharePrefence APP语言设置值Key */
    public static final String KEY_PREF_LANGUAGE = "KEY_PREF_LANGUAGE";
    /** Google Play 上的应用链接 */
    public static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.cyvanex.tinydecisions";
}

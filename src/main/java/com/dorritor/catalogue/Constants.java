/*
 * Holds shared constants: the user agent, search symbols, job and request ids, screen paths and
 * names, event and status keys, package names, localized strings file paths, and language and
 * country codes. Only userAgent and searchSymbols are final; every other field is a mutable
 * static, so code anywhere can reassign it.
 */
package com.dorritor.catalogue;

public final class Constants {

    /**
     * Built once, when Constants is first loaded, by calling Config.getInstance. The application
     * singleton must therefore be available by then, and a later change of country is not
     * reflected.
     */
    public static final String userAgent = "uqapp-"+ Config.getInstance().getCountryIso()+"-Android";
    public static String country = "us";
    public static String countryCode = "kr";
    /**
     * The array reference is final, but callers can still replace its elements.
     */
    public static final String[] searchSymbols = new String[] {"@","#","/","&","_",".","?"};

    /**
     * The web page file chooser's request code, the push token job's id and the first id of the
     * push message jobs.
     */
    public static int fileChooserRequestCode = 1000;
    public static int tokenJobId = 1000;
    public static int firstMessagingJobId = 2000;

    // notification
    public static String channelNews = "channel_news";

    public static String appPath = "/app";

    public static String screenNameKey = "screen_name";
    public static String homePath = "/home/home";
    public static String messagePath = "/home/message";
    public static String blogPath = "/home/blog";

    public static String storePath = "/store";

    public static String couponsPath = "/myaccount/coupons";
    public static String purchaseHistoryPath = "/myaccount/purchasehistory";
    public static String settingsPath = "/myaccount/settings";

    public static String forceUpdatePath = "/forceupdate";
    public static String maintenancePath = "/maintenance";

    public static String searchPath = "/search";

    public static String pageGroupKey = "page_group";
    public static String homeName = "home";
    public static String storeName = "store";
    public static String membershipName = "membership";
    public static String forceUpdateName = "force_update";
    public static String maintenanceName = "maintenance";
    public static String searchName = "search";


    public static String screenViewEvent="screenView";
    public static String uaEvent="ua_event";
    public static String uaEventAction="ua_event_action";
    public static String uaEventLabel="ua_event_label";

    public static String osVersionKey="os_version";
    public static String notificationStatusKey = "notification_status";
    public static String locationUsageStatusKey = "location_usage_status";
    public static String linkageStatusKey = "linkage_status";

    public static String enabledValue="enabled";
    public static String disabledValue="disabled";
    public static String linkagedValue="linkaged";
    public static String unlinkagedValue="unlinkaged";

    // package
    public static String packageBe = "com.dorritor.be.catalogue";

    /**
     * Config.getLanguage compares fixed literals with packageBe and packageGlobal to decide
     * whether to switch the language to nl, fr or en.
     */
    public static String packageGlobal = "com.dorritor.global.catalogue";
    public static String localizedStringsPath = "localizable/localized.strings";
    public static String nlLocalizedStringsPath = "localizable/nl_localized.strings";
    public static String enLocalizedStringsPath = "localizable/en_localized.strings";
    public static String frLocalizedStringsPath = "localizable/fr_localized.strings";

    //language
    public static String langFr = "fr";
    public static String langEn = "en";
    public static String langZh = "zh";
    public static String langNl = "nl";
    public static String countryBe = "be";
    /**
     * Despite its language-style name, Config.getLocale compares this value against the country,
     * alongside countryBe.
     */
    public static String langNlBe = "nl";
}

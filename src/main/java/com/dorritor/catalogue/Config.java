/*
 * Reads the API version, locales, region, country and feature flags from the app resources through
 * the MainApplication instance, and turns a language and country pair into a Locale. Callers get
 * the instance held by the application through getInstance. Every getter reads the resources again
 * on each call and caches nothing. getLocale combines getLanguage and getCountryIso and passes the
 * pair to buildLocale, which throws for any pair it does not list.
 */
package com.dorritor.catalogue;

import android.text.TextUtils;

import com.dorritor.de2.catalogue.R;

import java.util.Locale;

public class Config {

    /**
     * Delegates to MainApplication.getSingleton, so all callers share whatever instance the
     * application holds for this class.
     */
    public static Config getInstance() {
        MainApplication application = MainApplication.getInstance();
        return application.getSingleton(Config.class);
    }

    public String getApiVersion() {
        return MainApplication.getInstance().getResources().getString(R.string.api_version);
    }

    public String getCatalogueLocale() {
        return MainApplication.getInstance().getResources().getString(R.string.catalogue_locale);
    }

    public String getSearchLocale() {
        return MainApplication.getInstance().getResources().getString(R.string.catalogue_search_locale);
    }

    public String getCollectionLocale() {
        return MainApplication.getInstance().getResources().getString(R.string.collection_locale);
    }

    public Locale getLocale() {
        // Reads through getInstance rather than this, so the instance held by the application
        // supplies the values even when the call is made on another Config object.
        String language = Config.getInstance().getLanguage();
        String country = Config.getInstance().getCountryIso();
        // Only country "be" or "nl" uses the device-dependent language from getLanguage. Every
        // other country uses the fixed language and country resources.
        if (country.equals(Constants.countryBe) || country.equals(Constants.langNlBe)) {
            return buildLocale(language, country);
        } else {
            // The fallback reads the raw language and country resources directly and skips the
            // adjustments made in getLanguage and getCountryIso.
            return buildLocale(MainApplication.getInstance().getResources().getString(R.string.language),
                    MainApplication.getInstance().getResources().getString(R.string.country));
        }
    }

    /**
     * Matches exact lowercase pairs only. A different case, a null argument or an unlisted pair
     * throws IllegalArgumentException. Example: ("nl", "be") gives nl_BE and ("en", "nl") gives
     * en_NL, while ("en", "be") throws.
     */
    public Locale buildLocale(String language, String country) {
        Locale locale;
        if ("en".equals(language) && "us".equals(country)) {
            locale = Locale.US;
        } else if ("ko".equals(language) && "kr".equals(country)) {
            locale = Locale.KOREA;
        } else if ("en".equals(language) && "uk".equals(country)) {
            locale = Locale.UK;
        } else if ("de".equals(language) && "de".equals(country)) {
            locale = Locale.GERMANY;
        } else if ("es".equals(language) && "es".equals(country)) {
            locale = new Locale("es", "ES");
        } else if ("fr".equals(language) && "fr".equals(country)) {
            locale = Locale.FRANCE;
        } else if ("en".equals(language) && "dk".equals(country)) {
            locale = new Locale("en", "DK");
        } else if ("en".equals(language) && "se".equals(country)) {
            locale = new Locale("en", "SE");
        } else if ("it".equals(language) && "it".equals(country)) {
            locale = Locale.ITALY;
        } else if ("fr".equals(language) && "be".equals(country)) {
            locale = new Locale("fr", "BE");
        } else if ("nl".equals(language) && "be".equals(country)) {
            locale = new Locale("nl", "BE");
        } else if ("en".equals(language) && "nl".equals(country)) {
            locale = new Locale("en", "NL");
        } else if ("nl".equals(language) && "nl".equals(country)) {
            locale = new Locale("nl", "NL");
        } else {
            throw new IllegalArgumentException("error: unrecognized arguments. Please add country and language to getDateFormatLocale().");
        }
        return locale;
    }

    public int getDistanceDisplayType() {
        return MainApplication.getInstance().getResources().getInteger(R.integer.distance_display_type);
    }
    public String getGdsRegion() {
        return MainApplication.getInstance().getResources().getString(R.string.gds_region);
    }

    /**
     * Only the country value "uk" is replaced, by the countryIso resource. Any other country
     * resource is returned unchanged; for example, "de" stays "de".
     */
    public String getCountryIso() {
        String country = getCountry();
        if (TextUtils.equals(country, "uk")) {
            return MainApplication.getInstance().getResources().getString(R.string.countryIso);
        } else {
            return country;
        }
    }

    /**
     * Starts from the language resource. Each package check compares a fixed literal with a
     * constant. If the first matches, the language becomes nl, or fr when the device default
     * language is French. If the second matches, the language becomes en. The device language
     * matters only in the first branch.
     */
    public String getLanguage() {
        String language = MainApplication.getInstance().getResources().getString(R.string.language);
        String defaultLanguage = Locale.getDefault().getLanguage();
        if ("com.dorritor.de2.catalogue".equals(Constants.packageBe)) {
            language = Constants.langNl;
            if (defaultLanguage.equalsIgnoreCase(Constants.langFr)) {
                language = Constants.langFr;
            }
        }
        if ("com.dorritor.de2.catalogue".equals(Constants.packageGlobal)) {
            language = Constants.langEn;
        }
        return language;
    }

    public String getCountry() {
        return MainApplication.getInstance().getResources().getString(R.string.country);
    }

    /**
     * This flag and the flags below are boolean resources, read from the resources again on each
     * call.
     */
    public boolean isAccountSettingAvailable() {
        return MainApplication.getInstance().getResources().getBoolean(R.bool.is_account_setting_available);
    }

    public boolean isCatalogAvailable() {
        return MainApplication.getInstance().getResources().getBoolean(R.bool.is_catalog_available);
    }

    public boolean isCollectionAvailable() {
        return MainApplication.getInstance().getResources().getBoolean(R.bool.is_collection_available);
    }

    public boolean isGdsAvailable() {
        return MainApplication.getInstance().getResources().getBoolean(R.bool.is_gds_available);
    }

    public boolean isReAgreementAvailable() {
        return MainApplication.getInstance().getResources().getBoolean(R.bool.is_re_agreement_available);
    }
}

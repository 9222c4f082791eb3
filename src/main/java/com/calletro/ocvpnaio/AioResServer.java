package com.calletro.ocvpnaio;

import java.util.HashMap;
import java.util.Map;

/**
 * Flag images and localized country names that the config's "serverRes" gives.
 */
public class AioResServer {

    String defaultUrl;
    String cdnUrl;
    // lower-case country code to the flag's file name under cdnUrl
    Map<String, String> flags = new HashMap<String, String>();
    Map<String, CountryValue> countryValues = new HashMap<String, CountryValue>();

    static class CountryValue {
        // "language_COUNTRY" to the country's name in that locale
        Map<String, String> localeValues = new HashMap<String, String>();
    }

    @Override
    public String toString() {
        return "AioResServer [defaultUrl=" + defaultUrl + ", cdnUrl=" + cdnUrl + ", flags=" + flags.keySet()
                + ", countryValues=" + countryValues.keySet() + "]";
    }
}

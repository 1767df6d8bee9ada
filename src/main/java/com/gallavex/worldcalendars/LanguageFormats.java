/*
 * Maps app language tags to the locale tags used for formatting. Most mapped tags gain a region,
 * while am and th gain a Unicode extension that selects the Gregorian calendar. Any other tag is
 * returned unchanged.
 */
package com.gallavex.worldcalendars;

/** Maps app language tags to the locale tags used for formatting. */
final class LanguageFormats {
    static String forTag(String tag) {
        // Switching on a null String throws NullPointerException.
        switch (tag) {
            // The "-u-ca-gregory" extension requests the Gregorian calendar.
            case "am": return "am-u-ca-gregory";
            case "cs": return "cs-CZ";
            case "en": return "en-GB";
            case "es": return "es-ES";
            case "el": return "el-GR";
            case "fil": return "fil-PH";
            case "ms": return "ms-MY";
            case "nl": return "nl-NL";
            case "pl": return "pl-PL";
            case "pt": return "pt-PT";
            case "ro": return "ro-RO";
            case "si": return "si-LK";
            case "th": return "th-u-ca-gregory";
            case "tr": return "tr-TR";
            case "uk": return "uk-UA";
            case "vi": return "vi-VN";
            // Tags without a mapping pass through as given.
            default: return tag;
        }
    }
}

/*
 * Kinds of attribution source, each with a mutable prefix, suffix and fallback string. The two
 * fingerprint types carry defaults that the init processor can override from its input. Since each
 * constant is a single instance, a setter changes the value for every user in the process. A
 * fingerprint equal to its type's fallback string is treated as absent.
 */
package com.bralanor.nae.NativeAttributionModule.Attribution.state;

public enum AttributionType {
    TYPE_INVALID("", "", ""),
    TYPE_DIRECTORY_FINGERPRINT("rc-", "", ""),
    TYPE_FILENAME_FINGERPRINT("RummyCircle_", "", ""),
    TYPE_APPSFLYER_ATTRIBUTION("", "", ""),
    TYPE_WORD_OF_MOUTH("", "", ""),
    TYPE_UNKNOWN("", "", "");

    private String prefix;
    private String suffix;
    private String fallbackString;
    AttributionType(String prefix, String suffix, String fallbackString) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.fallbackString = fallbackString;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getFallbackString() {
        return fallbackString;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setFallbackString(String fallbackString) {
        this.fallbackString = fallbackString;
    }
}

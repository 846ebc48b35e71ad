/*
 * Holds the unparsed text of one config; the constructor is package-private, so
 * IGGAppConfigService builds it.
 */
package com.syvitia.sdk.service;

/**
 * A config that the game's server serves by name.
 */
public class IGGAppConfig {

    private final String rawString;

    IGGAppConfig(String rawString) {
        this.rawString = rawString;
    }

    /** The text as served. */
    public String getRawString() {
        return rawString;
    }
}

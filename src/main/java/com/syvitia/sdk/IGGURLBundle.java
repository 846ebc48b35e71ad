/*
 * Builds every server endpoint by appending a fixed path to one base URL. The system property is
 * read on each call, so a change to it takes effect on the next request without any cached value.
 */
package com.syvitia.sdk;

/**
 * The game server's URLs, all under the base URL that the system property igg.service.url gives.
 */
public class IGGURLBundle {

    public static final String SERVICE_URL_PROPERTY = "igg.service.url";

    private static final IGGURLBundle instance = new IGGURLBundle();

    public static IGGURLBundle sharedInstance() {
        return instance;
    }

    private String url(String path) {
        String base = System.getProperty(SERVICE_URL_PROPERTY, "http://localhost:8090/");
        // Adds a slash only when the base lacks one: a base of api joined with forum/ gives
        // api/forum/, and a base of api/ gives the same result.
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    public String forumURL() {
        return url("forum/");
    }

    public String serviceURL() {
        return url("service/");
    }

    public String guestLoginURL() {
        return url("user/guest_login");
    }

    public String googlePlayLoginURL() {
        return url("user/google_login");
    }

    public String bindGooglePlayURL() {
        return url("user/bind_google");
    }

    public String appConfigURL() {
        return url("appconf/get");
    }

    public String paymentItemsURL() {
        return url("payment/items");
    }

    public String paymentGatewayURL() {
        return url("payment/gateway");
    }
}

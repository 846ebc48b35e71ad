/*
 * Holds the immutable result of a service request, tagged with one of four kinds. It carries an
 * optional code and message, plus the server's full JSON reply for business errors only. Callers
 * check isNone or isOccurred first and then the kind. IGGAccountLogin, for one, turns a business
 * error into an invalid session and any other error into null.
 */
package com.syvitia.sdk.error;

import org.json.JSONObject;

/**
 * The outcome of an SDK request: no error, or a system, remote or business error.
 */
public class IGGError {

    private enum Kind {
        NONE, SYSTEM, REMOTE, BUSINESS
    }

    private final Kind kind;
    private final String code;
    private final String message;
    private final JSONObject json;

    private IGGError(Kind kind, String code, String message, JSONObject json) {
        this.kind = kind;
        this.code = code;
        this.message = message;
        this.json = json;
    }

    public static IGGError NoneError() {
        return new IGGError(Kind.NONE, null, null, null);
    }

    /** A failure on this side, such as no connection. */
    public static IGGError systemError(Exception e) {
        // Only a message, taken from the exception's string form, is kept; code and json stay
        // null.
        return new IGGError(Kind.SYSTEM, null, String.valueOf(e), null);
    }

    /** A reply that the server sent but that cannot be used. */
    public static IGGError remoteError(String code, String message) {
        return new IGGError(Kind.REMOTE, code, message, null);
    }

    public static IGGError remoteError(Exception e) {
        return new IGGError(Kind.REMOTE, null, String.valueOf(e), null);
    }

    /** The server refused the request; json is its whole reply. */
    public static IGGError businessError(String code, String message, JSONObject json) {
        return new IGGError(Kind.BUSINESS, code, message, json);
    }

    public boolean isNone() {
        return kind == Kind.NONE;
    }

    public boolean isOccurred() {
        return kind != Kind.NONE;
    }

    public boolean isSystemError() {
        return kind == Kind.SYSTEM;
    }

    public boolean isRemoteError() {
        return kind == Kind.REMOTE;
    }

    public boolean isBusinessError() {
        return kind == Kind.BUSINESS;
    }

    /** The business error's reply, null for any other error. */
    public JSONObject getJSON() {
        return json;
    }

    @Override
    public String toString() {
        // Leaves out missing parts: a remote error with code 500 and message bad reply prints
        // REMOTE 500: bad reply, and NoneError prints NONE.
        return kind + (code != null ? " " + code : "") + (message != null ? ": " + message : "");
    }
}

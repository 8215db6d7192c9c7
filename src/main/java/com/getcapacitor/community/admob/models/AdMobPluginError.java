/*
 * Turns an ad SDK error, or any code and message pair, into the JS object that listeners receive
 * with the keys code and message. The AdError constructor only forwards the error's two fields.
 */
package com.getcapacitor.community.admob.models;

import com.getcapacitor.JSObject;
import com.google.android.gms.ads.AdError;

/**
 * The error sent to listeners with a failed event: its code and message.
 */
public final class AdMobPluginError extends JSObject {

    public AdMobPluginError(AdError adError) {
        this(adError.getCode(), adError.getMessage());
    }

    public AdMobPluginError(int code, String message) {
        put("code", code);
        put("message", message);
    }
}

/*
 * Holds the URL, content type and body of one POST that RequestQueue sends. It does not override
 * equals, so a queue lookup matches only this same instance.
 */
package com.bralanor.nae.NativeAttributionModule.Network;

import java.net.URL;

public class RequestObject {
    URL url;
    String type;
    String data;

    public RequestObject(URL url, String type, String data) {
        this.url = url;
        this.type = type;
        this.data = data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public URL getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}

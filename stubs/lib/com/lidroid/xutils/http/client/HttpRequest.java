// Stand-in for xUtils 2's HttpRequest (no registry serves xUtils 2): only the holder of the
// request-method enum that the app passes to HttpUtils.send. The app sends only GET.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        GET
    }
}

// Stand-in for xUtils 2's HttpException (no registry serves xUtils 2): why a request sent by
// HttpUtils.send failed (a network error, or a status outside 2xx).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for xUtils 2's ResponseInfo (no registry serves xUtils 2): carries the response
// body that HttpUtils.send read.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}

// Stand-in for xUtils 2's HttpUtils (no registry serves xUtils 2): sends the request for real
// with HttpURLConnection on a worker thread, reads the body as UTF-8 and calls the callback on
// the main thread. Failed connections are retried; a status outside 2xx is a failure. Answers
// to GET are kept for the configured cache time (none unless configured).
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    // url -> {保存时刻(Long), 响应内容(String)}
    private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

    private int timeout = 15000;
    private int soTimeout = 15000;
    private long cacheExpiry = 0;
    private int retryCount = 3;

    public void configTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void configSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    public void configCurrentHttpCacheExpiry(long cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
    }

    public void configRequestRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Unlike xUtils, whose send returns an HttpHandler for cancelling the request, this returns
     * nothing, so a request once sent cannot be stopped.
     */
    public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestCallBack<T> callBack) {
        final int connectTimeout = timeout;
        final int readTimeout = soTimeout;
        final long expiry = cacheExpiry;
        final int retries = retryCount;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                HttpException error = null;
                synchronized (CACHE) {
                    Object[] cached = CACHE.get(url);
                    if (cached != null && System.currentTimeMillis() - (Long) cached[0] < expiry) {
                        body = (String) cached[1];
                    }
                }
                for (int attempt = 0; body == null && attempt <= retries; attempt++) {
                    try {
                        body = request(method, url, connectTimeout, readTimeout);
                        error = null;
                    } catch (HttpException e) {
                        // 服务器已回答（非2xx），不再重试
                        error = e;
                        break;
                    } catch (IOException e) {
                        error = new HttpException(String.valueOf(e.getMessage()), e);
                    }
                }
                if (body != null && expiry > 0) {
                    synchronized (CACHE) {
                        CACHE.put(url, new Object[]{System.currentTimeMillis(), body});
                    }
                }
                final String result = body;
                final HttpException failure = error;
                main.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (result != null) {
                            callBack.onSuccess(new ResponseInfo<T>((T) result));
                        } else {
                            callBack.onFailure(failure, failure.getMessage());
                        }
                    }
                });
            }
        }).start();
    }

    private static String request(HttpRequest.HttpMethod method, String url, int connectTimeout, int readTimeout)
            throws IOException, HttpException {
        HttpURLConnection conn = (HttpURLConnection) new URL(encode(url)).openConnection();
        try {
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(code + " " + conn.getResponseMessage(), null);
            }
            return read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    // 地址中的中文、空格等按UTF-8转成%XX
    private static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            if (b <= 0x20 || b == 0x7f) {
                sb.append('%').append(String.format("%02X", b & 0xff));
            } else {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}

// Stand-in for the WeChat OpenSDK's IWXAPI (billing service, so a plain stand-in): the calls
// the app makes on the WeChat API object. See WXAPIFactory for what the stand-in answers.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);
}

// Stand-in for the WeChat OpenSDK's BaseResp (billing service, so a plain stand-in): a response
// that reaches the app in an Intent. IWXAPI.handleIntent reads it from the int extra
// EXTRA_ERR_CODE; without that extra the intent holds no response. Nothing in the app or the
// stand-ins puts that extra into an intent.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {

    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    public int errCode;
}

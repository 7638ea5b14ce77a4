// Stand-in for the WeChat OpenSDK's BaseReq (billing service, so a plain stand-in): the type of
// a request the app hands to IWXAPI.sendReq.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
}

// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler (billing service, so a plain stand-in):
// what IWXAPI.handleIntent hands a request or a response to.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}

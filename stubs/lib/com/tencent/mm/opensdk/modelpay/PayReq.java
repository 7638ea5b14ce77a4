// Stand-in for the WeChat OpenSDK's PayReq (billing service, so a plain stand-in): the fields
// of a payment request. The stand-in IWXAPI sends none.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}

// Stand-in for the Alipay SDK's PayTask (billing service, so a plain stand-in): payV2 returns
// the result map given by the static field `answer`, which by default answers "user cancelled"
// (resultStatus 6001). Nothing in the app or the stand-ins gives another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public interface Answer {
        Map<String, String> payV2(String orderInfo);
    }

    public static Answer answer = new Answer() {
        @Override
        public Map<String, String> payV2(String orderInfo) {
            Map<String, String> result = new HashMap<String, String>();
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
            result.put("result", "");
            return result;
        }
    };

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return answer.payV2(orderInfo);
    }
}

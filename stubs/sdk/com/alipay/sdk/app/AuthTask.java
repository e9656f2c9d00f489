/*
 * Stand-in for the Alipay SDK's sign-in service, which no registry serves. There is no Alipay app
 * to authorise with: authV2 blocks its calling thread for about a second, as while the user
 * confirms, then answers as a granted authorisation, resultStatus 9000 and a result with
 * result_code=200, its auth_code and alipay_open_id derived from the auth info.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AuthTask {

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String id = UUID.nameUUIDFromBytes(authInfo.getBytes()).toString().replace("-", "");
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "9000");
        result.put("result", "success=true&result_code=200&auth_code=" + id.substring(0, 16)
                + "&alipay_open_id=" + id + "&user_id=2088" + id.substring(16, 28));
        result.put("memo", "");
        return result;
    }
}

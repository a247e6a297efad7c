// Stand-in for the WeChat OpenSDK: receives WeChat's answers.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    /**
     * Only onResp; the SDK's handler also has onReq for requests WeChat sends to the app.
     */
    void onResp(BaseResp resp);
}

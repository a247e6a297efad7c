// Stand-in for the WeChat OpenSDK API object. WeChat is not here, so no payment can be made: a
// valid pay request is answered, on the main looper, as cancelled by the user (ERR_USER_CANCEL),
// and an incomplete one is refused. The answer goes straight to the handler given with the
// request, in place of the SDK's round trip through a WXPayEntryActivity. Only a test may make the
// next payment succeed, through approveNextPaymentForTest; the app never calls it. What was paid
// here is what WeChat Pay tells the merchant's server (isPaid, asked by the replacement server).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.HashSet;
import java.util.Set;

public class IWXAPI {

    private static boolean approveNext;
    private static final Set<String> paid = new HashSet<>();

    private final String appId;

    private IWXAPI(String appId) {
        this.appId = appId;
    }

    /**
     * No registerApp is needed here: the id given is what sendReq checks requests against, while
     * the SDK's API object must be registered with WeChat first.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI(appId);
    }

    /** Test hook only: the next valid pay request is answered as paid. */
    public static synchronized void approveNextPaymentForTest() {
        approveNext = true;
    }

    /** Whether the prepaid order of that id was paid here. */
    public static synchronized boolean isPaid(String prepayId) {
        return paid.contains(prepayId);
    }

    /** Whether the request is approved; an approved order counts as paid. */
    private static synchronized boolean takeApproval(String prepayId) {
        boolean approved = approveNext;
        approveNext = false;
        if (approved) {
            paid.add(prepayId);
        }
        return approved;
    }

    /** Sends the request; false when it is incomplete or made for another app id. */
    public boolean sendReq(PayReq req, final IWXAPIEventHandler handler) {
        if (req == null || !req.checkArgs() || !req.appId.equals(appId)) {
            return false;
        }
        final BaseResp resp = new BaseResp();
        if (takeApproval(req.prepayId)) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
            resp.errStr = "cancelled";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onResp(resp);
            }
        });
        return true;
    }
}

/*
 * Full-screen pop-up for choosing between two payment options and confirming. Tapping an option
 * swaps the pay_choose and pay_nchoose backgrounds, records the choice in isWechat and then
 * notifies the IChoosePayListener set through setWechatListener. Tapping the pay_bg area dismisses
 * it. The caller reads isWeChatPay() when its pay-now listener fires.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.xc.hdscreen.amiko.R;

public class BottomPayPopWindow extends PopupWindow {
    private static final String TAG = "BottomPayPopWindow";

    private View paypalPay;
    private View wechatPay;
    private View payBg;
    private View paypalChoose;
    private View wechatChoose;
    private View payNowText;

    /**
     * Starts false, so the PayPal side counts as chosen before any tap; only the two option clicks
     * change it.
     */
    private boolean isWechat = false;

    public BottomPayPopWindow(Activity context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.pay_layout, null);
        paypalPay = mView.findViewById(R.id.paypal_pay);
        wechatPay = mView.findViewById(R.id.wechat_pay);
        payBg = mView.findViewById(R.id.pay_bg);
        paypalChoose = mView.findViewById(R.id.paypal_choose);
        wechatChoose = mView.findViewById(R.id.wechat_choose);
        payNowText = mView.findViewById(R.id.pay_now_text);
        // The listener is called on every option tap, so setWechatListener has to be called before
        // the pop-up is shown.
        paypalPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wechatChoose.setBackgroundResource(R.drawable.pay_nchoose);
                paypalChoose.setBackgroundResource(R.drawable.pay_choose);
                isWechat = false;
                choosePayListener.isPaypalChoose();
            }
        });
        wechatPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paypalChoose.setBackgroundResource(R.drawable.pay_nchoose);
                wechatChoose.setBackgroundResource(R.drawable.pay_choose);
                isWechat = true;
                choosePayListener.isWeChatChoose();
            }
        });
        payBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable lets the pop-up take key input, so the back key closes it; a background
        // drawable is set so touch and dismissal handling work as a PopupWindow expects.
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.Animation);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
    }

    public boolean isWeChatPay() {
        return isWechat;
    }

    /**
     * Until this is called, tapping the pay-now text does nothing here.
     */
    public void setPayNowTextOnClickLicener(View.OnClickListener l) {
        if (payNowText != null) {
            payNowText.setOnClickListener(l);
        }
    }

    private BottomPayPopWindow.IChoosePayListener choosePayListener;

    public void setWechatListener(BottomPayPopWindow.IChoosePayListener l) {
        choosePayListener = l;
    }

    /**
     * Both methods fire after the backgrounds and isWechat have already been updated, so
     * isWeChatPay() is current inside them.
     */
    public interface IChoosePayListener {
        void isPaypalChoose();

        void isWeChatChoose();
    }
}

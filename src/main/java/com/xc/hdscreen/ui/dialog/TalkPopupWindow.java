/*
 * Full-screen pop-up with an image, a time text and a tip text, each replaced wholesale by its
 * setter as the caller's state changes. It ignores outside touches and handles no clicks, so the
 * code that shows it decides how long it stays.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class TalkPopupWindow extends PopupWindow {
    private TextView mTalkTime;
    private TextView mTalkTip;
    private ImageView mTalkImg;
    private Context ctx;

    public TalkPopupWindow(Activity context) {
        super(context);

        ctx = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.talk_pop, null);

        mTalkTime = (TextView) mView.findViewById(R.id.talk_time);
        mTalkTip = (TextView) mView.findViewById(R.id.talk_tip);
        mTalkImg = (ImageView) mView.findViewById(R.id.talk_img);


        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Outside taps are ignored; since it is focusable, the back key or an explicit dismiss
        // closes it.
        setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
    }

    //设置对讲时的图片
    public void setTalkImage(int imageResouse) {
        // Expects a drawable resource id; this setter and the others skip silently when their view
        // is missing from the layout.
        if (mTalkImg != null) {
            mTalkImg.setImageResource(imageResouse);
        }
    }

    //设置对讲时间
    public void setTalkTime(String talkTime) {
        // The time string is shown as is, so the caller formats it.
        if (mTalkTime != null) {
            mTalkTime.setText(talkTime);
        }
    }
    //设置对讲提示文字
    public void setTalkTip(String talkTip) {
        if (mTalkTip != null) {
            mTalkTip.setText(talkTip);
        }
    }
}

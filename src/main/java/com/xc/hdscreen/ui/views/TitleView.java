/*
 * Inflates view_title into this vertical layout and keeps its parts as fields; the setters only
 * change text, images, listeners and visibility on those parts. The right text and the right image
 * become visible only when their content is set. The status strip stays hidden until setStatus is
 * called. A background given in XML is kept, and without one the default title colour is used.
 */
package com.xc.hdscreen.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

/**
 * The app's title bar: a left button (back by default), a centred title, and on the right either a
 * text button or an image button, both hidden until set.
 */
public class TitleView extends LinearLayout {
    private View status;
    private ImageView left;
    private TextView title;
    private TextView rightText;
    private ImageView rightImg;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            setBackgroundResource(R.color.views_title_bg);
        }
        // The layout is attached to this view, so its root views become children of the vertical
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        status = findViewById(R.id.view_title_status);
        left = (ImageView) findViewById(R.id.view_title_left);
        title = (TextView) findViewById(R.id.view_title_text);
        rightText = (TextView) findViewById(R.id.view_title_right_text);
        rightImg = (ImageView) findViewById(R.id.view_title_right_img);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setLeftButtonOnClickListener(View.OnClickListener l) {
        left.setOnClickListener(l);
    }

    public void setTitleLeftDrawable(int resId) {
        left.setImageResource(resId);
    }

    /**
     * Setting the text also shows the button; setRightTextVisibility can hide it again.
     */
    public void setTitleRightText(int resId) {
        rightText.setText(resId);
        rightText.setVisibility(VISIBLE);
    }

    public void setRightTextOnClickListener(View.OnClickListener l) {
        rightText.setOnClickListener(l);
    }

    public void setRightTextVisibility(int visibility) {
        rightText.setVisibility(visibility);
    }

    public void setRightImg(int resId) {
        rightImg.setImageResource(resId);
        rightImg.setVisibility(VISIBLE);
    }

    /**
     * This sets the click of the right image, not the right text, which has its own setter.
     */
    public void setRightOnClickListener(View.OnClickListener l) {
        rightImg.setOnClickListener(l);
    }

    public void setRightImgVisibility(int visibility) {
        rightImg.setVisibility(visibility);
    }

    /**
     * For screens drawn beneath a transparent status bar: a strip as tall as the status bar, with
     * the given background, is shown above the bar.
     */
    public void setStatus(int drawableRes) {
        // This looks up the platform's status bar height resource by name; if it is not found, the
        // strip gets a height of 0.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        status.getLayoutParams().height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
        status.setBackgroundResource(drawableRes);
        status.setVisibility(VISIBLE);
    }
}

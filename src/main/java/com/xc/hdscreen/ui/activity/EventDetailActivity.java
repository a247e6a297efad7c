/*
 * Shows one event's picture, device label and creation time, read from an EventMsg passed in the
 * intent extra event_msg. start builds that intent, and without the extra the activity finishes at
 * once. Tapping the picture opens the image browser with a one-item list holding the same picture
 * address.
 */
package com.xc.hdscreen.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.ui.views.TitleView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 事件详情，图片查看
 */
public class EventDetailActivity extends BaseActivity {
    private Context context;
    private EventMsg eventMsg;
    private TitleView titleView;
    private ImageView img;
    private TextView name;
    private TextView time;
    /**
     * Reused for each tap on the picture; it is cleared first so it holds only the current
     * picture.
     */
    private ArrayList<String> images = new ArrayList<>();


    /**
     * Puts the message under the extra key that initView reads, so opening the screen another way
     * must use the same key.
     */
    public static void start(Context context, EventMsg eventMsg) {
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra("event_msg", eventMsg);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        initView();
    }

    private void initView() {
        context = this;
        Intent i = getIntent();
        if (i != null && i.hasExtra("event_msg")) {
            eventMsg = (EventMsg) i.getSerializableExtra("event_msg");
            titleView = (TitleView) findViewById(R.id.title);
            img = (ImageView) findViewById(R.id.img);
            name = (TextView) findViewById(R.id.name);
            time = (TextView) findViewById(R.id.time);
            titleView.setTitle(R.string.event_detail);
            titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    images.clear();
                    images.add(eventMsg.getPic());
                    Action.startImageBrowseActivity(EventDetailActivity.this, images, -2);
                }
            });
            // Glide loads the picture asynchronously and shows no_img_2 until it arrives;
            // dontAnimate turns off the fade-in.
            Glide.with(context).load(eventMsg.getPic()).dontAnimate().placeholder(R.drawable.no_img_2).into(img);

            // The device name is preferred and the device id is the fallback. With neither, the
            // text stays as the layout sets it.
            if (!TextUtils.isEmpty(eventMsg.getDevice_name())) {
                name.setText(eventMsg.getDevice_name());
            } else if (!TextUtils.isEmpty(eventMsg.getDevice_id())) {
                name.setText(eventMsg.getDevice_id());
            }
            if (!TextUtils.isEmpty(eventMsg.getCreate_time())) {
                try {
                    // create_time is read as milliseconds since the epoch and formatted for the
                    // default locale. A non-numeric value is caught and leaves the time field
                    // unchanged.
                    long t = Long.valueOf(eventMsg.getCreate_time());
                    time.setText(DateFormat.getDateTimeInstance().format(new Date(t)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}

/*
 * Lets the user pick one of five fixed summer-time offsets and stores the choice when Save is
 * tapped. onCreate wires the five option views and the title bar, then initData reads a cached
 * value and highlights the matching option. Every tap goes through setCheck, which repaints all
 * five views and records the chosen offset string in itemPosition. The Save button writes
 * itemPosition to StringCache under "itemchoose" and closes the screen, while the back button
 * closes it without writing anything.
 */
package com.xc.hdscreen.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;

public class SummerTimeSetActivity extends BaseActivity implements View.OnClickListener {

    private TitleView titleView;
    private TextView zone, thirty, sixty, ninety, max;
    /**
     * Offsets in the same order as the views zone, thirty, sixty, ninety and max, so index i here
     * is the index passed to setCheck for the i-th view. The string itself, not the index, is what
     * gets saved.
     */
    public String[] list = new String[]{"0","+30","+60","+90","+120"};
    private String str;
    /**
     * Holds the selected entry of list, such as "+30", not a numeric position. It stays null until
     * initData finds a match or the user taps an option.
     */
    private String itemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summer_layout);
        findViews();
        initData();
    }

    private void findViews() {
        titleView = (TitleView) findViewById(R.id.summer_title);
        zone = (TextView) findViewById(R.id.zone);
        thirty = (TextView) findViewById(R.id.thirty);
        sixty = (TextView) findViewById(R.id.sixty);
        ninety = (TextView) findViewById(R.id.ninety);
        max = (TextView) findViewById(R.id.max);

        titleView.setTitle(R.string.summer);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setTitleRightText(R.string.save);
        titleView.setRightTextOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Saves whatever setCheck last stored. If the cached value matched nothing and the
                // user tapped nothing, this writes null under "itemchoose".
                StringCache.getInstance().addCache("itemchoose", itemPosition);
                LogUtil.debugLog("##itemPosition==="+itemPosition);
                finish();
            }
        });
        zone.setOnClickListener(this);
        thirty.setOnClickListener(this);
        sixty.setOnClickListener(this);
        ninety.setOnClickListener(this);
        max.setOnClickListener(this);

    }

    //初始化得到的数据
    public void initData(){
        // With nothing cached under "str" the default "0" matches list[0], so the first option
        // starts selected.
        String str = StringCache.getInstance().queryCache("str", "0");
        // Linear search for the cached string. For example, "+60" matches at m = 2, so setCheck(2)
        // highlights sixty. A value that is not in list leaves every view in its layout default.
        for(int m=0; m<list.length;m++){
            if (list[m].equals(str)){
                itemPosition=list[m];
                setCheck(m);
                break;
            }
        }
    }

    /**
     * Highlights exactly one option: the view at index click gets the round23x background and the
     * choose_cc text color, and the other four get round13x and text_setting. It also sets
     * itemPosition to list[click], so the stored value always matches the highlighted view.
     */
    public void setCheck(int click) {
        if (click==0){
            zone.setTextColor(getResources().getColor(R.color.choose_cc));
            zone.setBackgroundResource(R.drawable.round23x);
            thirty.setBackgroundResource(R.drawable.round13x);
            sixty.setBackgroundResource(R.drawable.round13x);
            ninety.setBackgroundResource(R.drawable.round13x);
            max.setBackgroundResource(R.drawable.round13x);
            zone.setTextColor(getResources().getColor(R.color.choose_cc));
            thirty.setTextColor(getResources().getColor(R.color.text_setting));
            sixty.setTextColor(getResources().getColor(R.color.text_setting));
            ninety.setTextColor(getResources().getColor(R.color.text_setting));
            max.setTextColor(getResources().getColor(R.color.text_setting));
            itemPosition=list[0];
        }

        if(click==1){
            zone.setBackgroundResource(R.drawable.round13x);
            thirty.setBackgroundResource(R.drawable.round23x);
            sixty.setBackgroundResource(R.drawable.round13x);
            ninety.setBackgroundResource(R.drawable.round13x);
            max.setBackgroundResource(R.drawable.round13x);
            thirty.setTextColor(getResources().getColor(R.color.choose_cc));
            zone.setTextColor(getResources().getColor(R.color.text_setting));
            sixty.setTextColor(getResources().getColor(R.color.text_setting));
            ninety.setTextColor(getResources().getColor(R.color.text_setting));
            max.setTextColor(getResources().getColor(R.color.text_setting));
            itemPosition=list[1];
        }

        if(click==2){
            zone.setTextColor(getResources().getColor(R.color.choose_cc));
            zone.setBackgroundResource(R.drawable.round13x);
            thirty.setBackgroundResource(R.drawable.round13x);
            sixty.setBackgroundResource(R.drawable.round23x);
            ninety.setBackgroundResource(R.drawable.round13x);
            max.setBackgroundResource(R.drawable.round13x);
            sixty.setTextColor(getResources().getColor(R.color.choose_cc));
            thirty.setTextColor(getResources().getColor(R.color.text_setting));
            zone.setTextColor(getResources().getColor(R.color.text_setting));
            ninety.setTextColor(getResources().getColor(R.color.text_setting));
            max.setTextColor(getResources().getColor(R.color.text_setting));
            itemPosition=list[2];
        }

        // Only 3 and 4 share an if/else; the earlier checks are separate ifs. Any value outside
        // 0–4 changes neither the views nor itemPosition.
        if(click==3) {
            zone.setBackgroundResource(R.drawable.round13x);
            thirty.setBackgroundResource(R.drawable.round13x);
            sixty.setBackgroundResource(R.drawable.round13x);
            ninety.setBackgroundResource(R.drawable.round23x);
            max.setBackgroundResource(R.drawable.round13x);
            ninety.setTextColor(getResources().getColor(R.color.choose_cc));
            thirty.setTextColor(getResources().getColor(R.color.text_setting));
            sixty.setTextColor(getResources().getColor(R.color.text_setting));
            zone.setTextColor(getResources().getColor(R.color.text_setting));
            max.setTextColor(getResources().getColor(R.color.text_setting));
            itemPosition=list[3];
        } else if(click==4){
            zone.setBackgroundResource(R.drawable.round13x);
            thirty.setBackgroundResource(R.drawable.round13x);
            sixty.setBackgroundResource(R.drawable.round13x);
            ninety.setBackgroundResource(R.drawable.round13x);
            max.setBackgroundResource(R.drawable.round23x);
            max.setTextColor(getResources().getColor(R.color.choose_cc));
            thirty.setTextColor(getResources().getColor(R.color.text_setting));
            sixty.setTextColor(getResources().getColor(R.color.text_setting));
            ninety.setTextColor(getResources().getColor(R.color.text_setting));
            zone.setTextColor(getResources().getColor(R.color.text_setting));
            itemPosition=list[4];
        }
    }

    @Override
    public void onClick(View v) {

        // Maps each option view's id to its index in list. Ids not listed here are ignored.
        switch (v.getId()){
            case R.id.zone:
                setCheck(0);
                break;
            case R.id.thirty:
                setCheck(1);
                break;
            case R.id.sixty:
                setCheck(2);
                break;
            case R.id.ninety:
                setCheck(3);
                break;
            case R.id.max:
                setCheck(4);
                break;
        }
    }
}

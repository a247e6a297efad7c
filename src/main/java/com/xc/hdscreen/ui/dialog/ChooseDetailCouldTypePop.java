/*
 * Full-screen, dimmed pop-up that lists CouldTypeBean items in a ListView and reports the tapped
 * row. The adapter's item callback is forwarded as the row position to the ChooseTypeListener set
 * with setChooseTypeListener. Choosing a row does not dismiss the pop-up, so the caller decides
 * when to close it. Taps on the root outside the list close it.
 */
package com.xc.hdscreen.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.CouldTypeBean;
import com.xc.hdscreen.ui.adapter.CouldTypeAdapter;

import java.util.List;

public class ChooseDetailCouldTypePop extends PopupWindow {
    private TextView popTitle;
    private Context context;
    private ListView detailTypeLv;
    private CouldTypeAdapter couldTypeAdapter;
    private ChooseTypeListener chooseTypeListener;

    public ChooseDetailCouldTypePop(Context context,List<CouldTypeBean> list) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.pop_detail_could_type, null);
        this.context = context;
        popTitle=(TextView)mView.findViewById(R.id.pop_title);
        detailTypeLv=(ListView)mView.findViewById(R.id.detail_type_lv);
        couldTypeAdapter=new CouldTypeAdapter(context,list);
        couldTypeAdapter.setOnItemTypeClickListener(new CouldTypeAdapter.OnItemTypeClickListener() {
            @Override
            public void onItemTypeClick(View view, int position) {
                // The position is the index into the list given to the constructor, so the
                // listener can look the item up in that same list. setChooseTypeListener must be
                // called before any row can be tapped.
                chooseTypeListener.isCouldTypeChoose(position);
            }
        });
        detailTypeLv.setAdapter(couldTypeAdapter);
        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(true);
        // Semi-transparent black (alpha 0x80) behind the content dims the screen underneath.
        ColorDrawable dw = new ColorDrawable(0x80000000);
        setBackgroundDrawable(dw);

        // Taps on the root view that no child consumes land here; the isShowing check avoids
        // dismissing a pop-up that is already closed.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });


    }

    public void setChooseTypeListener(ChooseTypeListener chooseTypeListener){
        this.chooseTypeListener=chooseTypeListener;
    }

    public interface ChooseTypeListener{
        void isCouldTypeChoose(int position);
    }
}

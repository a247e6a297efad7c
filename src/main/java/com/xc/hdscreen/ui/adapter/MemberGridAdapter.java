/*
 * Shows members as a grid of avatars and nicknames. While the static flag
 * DeviceUseMemberActivity.isCanChoose is set, tapping a cell toggles that member's user id in
 * selectList and sends a broadcast after each toggle. selectList is static, so every instance and
 * any outside reader share one selection, and each new adapter replaces it with an empty list. The
 * member list must not be null, since getCount reads its size directly.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.MemberBean;
import com.xc.hdscreen.ui.activity.DeviceUseMemberActivity;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MemberGridAdapter extends BaseAdapter {

    private List<MemberBean> list;
    private Context context;
    /**
     * Holds user ids, not positions. An id is added only when its mark is hidden, which the bind
     * derives from contains, so an id is not added twice through the grid.
     */
    public static List<String> selectList;

    public MemberGridAdapter(Context context, List<MemberBean> list) {
        this.context = context;
        this.list = list;
        selectList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_member, null);
            holder.memberRl = (RelativeLayout) convertView.findViewById(R.id.member_rl);
            holder.headImg = (CircleImageView) convertView.findViewById(R.id.member_img);
            holder.chooseImg = (ImageView) convertView.findViewById(R.id.choose_user);
            holder.uername = (TextView) convertView.findViewById(R.id.member_name);
            holder.shadow = (ImageView) convertView.findViewById(R.id.shadow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The check mark follows whether this member's id is in the selection.
        if (selectList.contains(list.get(position).getUserId())) {
            holder.chooseImg.setVisibility(View.VISIBLE);
        } else {
            holder.chooseImg.setVisibility(View.INVISIBLE);
        }
        // The shadow overlay marks the grid as selectable.
        if (DeviceUseMemberActivity.isCanChoose) {
            holder.shadow.setVisibility(View.VISIBLE);
        } else {
            holder.shadow.setVisibility(View.GONE);
        }
        // The position is read back from this tag in the click handler.
        holder.memberRl.setTag(position);
        holder.uername.setText(list.get(position).getNickName());
        LogUtil.e("getUserImggetUserImg==", list.get(position).getUserImg());
        Glide.with(context).load(list.get(position).getUserImg()).into(holder.headImg);
        // 设置item的单击事件
        holder.memberRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = (Integer) view.getTag();
                if(DeviceUseMemberActivity.isCanChoose) {
                    if (holder.chooseImg.getVisibility() == View.VISIBLE) {
                        holder.chooseImg.setVisibility(View.INVISIBLE);
                        selectList.remove(list.get(pos).getUserId());
                        Action.actionBroadcast(context, 200, "com.longse.freeip.share");
                    } else {
                        holder.chooseImg.setVisibility(View.VISIBLE);
                        selectList.add(list.get(pos).getUserId());
                        Action.actionBroadcast(context, 200, "com.longse.freeip.share");
                    }
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        RelativeLayout memberRl;
        CircleImageView headImg;
        TextView uername;
        ImageView chooseImg;
        ImageView shadow;
    }
}

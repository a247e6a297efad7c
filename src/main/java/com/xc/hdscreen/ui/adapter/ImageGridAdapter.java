/*
 * Shows a grid of GridItem media entries. Entries whose file name starts with "thum" count as
 * video thumbnails and get a play badge. Selection state lives in the parent AlbumListAdapter:
 * clickAction toggles items there while canChoose is set, and getView tints the items it reports
 * as chosen. setAeeaylist opens an image browser on the non-thumbnail paths only, remapping the
 * grid position into that reduced list. playVideo maps a thumbnail to an mp4 file under external
 * storage. Both methods take positions in this adapter's own list.
 */
package com.xc.hdscreen.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.GridItem;
import com.xc.hdscreen.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    /**
     * Still-image paths, cleared and rebuilt on each setAeeaylist call.
     */
    ArrayList<String> images = new ArrayList<>();
    private Context context;
    private List<GridItem> list;
    private AlbumListAdapter parentAdapter;
    private boolean canChoose = false;

    public ImageGridAdapter(Context context, List<GridItem> groupItems, AlbumListAdapter parentAdapter) {
        this.context = context;
        this.list = groupItems;
        // The size is logged here, so groupItems must not be null.
        LogUtil.e("ImageGridAdapter===list",String.valueOf(list.size()));
        this.parentAdapter = parentAdapter;
    }

    public void setData(List<GridItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the flag. Tints and check marks change on the next bind, for example after
     * notifyDataSetChanged.
     */
    public void setCanChoose(boolean canChoose) {
        this.canChoose = canChoose;
        if ((!canChoose)) {
        }
    }

    /**
     * Toggles the item in the parent's selection. It does nothing outside choose mode or without a
     * parent adapter.
     */
    public void clickAction(int position) {
        if (canChoose && parentAdapter != null) {
            if (parentAdapter.isChoose(list.get(position))) {
                parentAdapter.removeChoose(list.get(position));
            } else {
                parentAdapter.addChoose(list.get(position));
            }
        }
    }

    /**
     * Thumbnails are dropped from the browser list, so each thumbnail before the tapped position
     * shifts its index down by one. With [thumA, img1, thumB, img2] and position 3, two thumbnails
     * come first, so the browser opens at index 1, which is img2. context must be an Activity
     * because of the cast.
     */
    public void setAeeaylist(int position) {
        LogUtil.e("large=picture==");
        images.clear();
        int imagepreiversize = 0;
        for (int i = 0; i < list.size(); i++) {
            // The file name is the text after the last "/". With no slash, lastIndexOf gives -1,
            // so the whole path is used.
            if (list.get(i).getPath().substring(list.get(i).getPath().lastIndexOf("/") + 1, list.get(i).getPath().length()).startsWith("thum")) {
                if (i < position) {
                    imagepreiversize += 1;
                }
            } else {
                images.add(list.get(i).getPath());
            }
        }
        position = position - imagepreiversize;
        Action.startImageBrowseActivity((Activity)context, images, position);
    }


    /**
     * The video name is the file name cut at the first ".jpeg" match. For example, "thum_1.jpeg"
     * leads to <external storage>/p2p/video/thum_1.mp4. split takes a regular expression, so its
     * dot matches any character. FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that
     * is not an Activity.
     */
    public void playVideo(int position) {
        String filePath = list.get(position).getPath();
        String videoName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length()).split(".jpeg")[0];
        String videoPath = Environment.getExternalStorageDirectory().getPath() + "/p2p/video/" + videoName + ".mp4";
        LogUtil.e("ImageActivity", videoPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(videoPath));
        intent.setDataAndType(uri, "video/mp4");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_image_and_video, null);
            holder.gridImage = (ImageView) convertView.findViewById(R.id.grid_image);
            holder.playImg = (ImageView) convertView.findViewById(R.id.play_img);
            holder.selectImg = (ImageView) convertView.findViewById(R.id.select_img);
            holder.imageName = (TextView) convertView.findViewById(R.id.image_name);
            holder.mediaTime = (TextView) convertView.findViewById(R.id.media_time);
            holder.videoLl = (LinearLayout) convertView.findViewById(R.id.video_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // 加载图片
        final String path = list.get(position).getPath();
        final String getname = list.get(position).getPath().substring(list.get(position).getPath().lastIndexOf("/") + 1, list.get(position).getPath().length());
        LogUtil.e("getname=======", getname);
        // Only thumbnail entries show the play badge. The else branch clears a badge left on a
        // recycled cell.
        if (getname.startsWith("thum")) {
            holder.playImg.setVisibility(View.VISIBLE);
        } else {
            holder.playImg.setVisibility(View.GONE);
        }
        holder.imageName.setText(list.get(position).getdName());
        holder.mediaTime.setText(list.get(position).getDetailTime());
        LogUtil.e("pathpathpath", path);
            // The cell is tagged with its current path before the asynchronous load, so the result
            // callback can tell whether the cell has since been rebound.
            final ViewHolder finalHolder = holder;
            // Loads into a SimpleTarget rather than the ImageView, so Glide does not tie the
            // request to the view; the view is tagged with its current path and a late bitmap
            // from an earlier item is ignored.
            finalHolder.gridImage.setTag(path);
            Glide.with(context).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (path.equals(finalHolder.gridImage.getTag())) {
                        finalHolder.gridImage.setImageBitmap(resource);
                    }
                }
            });

        // canChoose is tested first, so the parent is consulted only in choose mode. The else
        // branch clears the tint and mark a recycled cell may carry.
        if (canChoose && parentAdapter.isChoose(list.get(position))) {
            holder.gridImage.setColorFilter(ContextCompat.getColor(context, R.color.group_selector));
            holder.selectImg.setVisibility(View.VISIBLE);
        } else {
            holder.selectImg.setVisibility(View.GONE);
            holder.gridImage.clearColorFilter();
        }
        return convertView;
    }

    class ViewHolder {
        ImageView gridImage;
        ImageView selectImg;
        LinearLayout videoLl;
        ImageView playImg;
        TextView imageName;
        TextView mediaTime;
    }

}

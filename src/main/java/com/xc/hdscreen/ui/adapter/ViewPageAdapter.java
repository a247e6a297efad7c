/*
 * Builds one ImageView per page when the pager asks for that page, loads the entry into it with
 * Glide, and removes the view when the pager drops the page. The view itself serves as the page
 * key, which is what isViewFromObject compares.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One full-screen picture per page; an entry is a local path or an http URL.
 */
public class ViewPageAdapter extends PagerAdapter {

    private Context context;
    private List<String> images;

    public ViewPageAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        // A null list shows no pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Glide loads the image asynchronously, so it can appear after the view has been added
        // below.
        Glide.with(context).load(images.get(position)).into(imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is only removed here; a new one is built if the page comes back.
        container.removeView((View) object);
    }
}

/*
 * Shows album items grouped into one list row per capture time, each row holding a nested grid,
 * and tracks one selection shared across all grids. setData sorts the flat item list by time,
 * buckets it by the time string with hyphens removed, orders the buckets newest first and swaps
 * them into the row list on the main looper. Each row's ImageGridAdapter gets the row's items and
 * this adapter. In choose mode a grid click is passed to that adapter's clickAction; otherwise the
 * item is opened. The selection methods refresh the view and report counts to
 * ChooseStatusListener.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.GridItem;
import com.xc.hdscreen.ui.views.MyGridView;
import com.xc.hdscreen.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumListAdapter extends BaseAdapter {
private Context ctx;
/**
 * One inner list per time group, ordered newest first; setData replaces its contents rather than
 * the reference.
 */
private ArrayList<List<GridItem>> data = new ArrayList<>();
    /**
     * Inner adapter of the grid clicked most recently, taken from the click's parent view.
     */
    private ImageGridAdapter ad;
    private boolean canChoose = false;//是否是可选状态
    private ChooseStatusListener listener;
    /**
     * Selection shared by every row; add and remove test membership with equals, while isChoose
     * matches on detail time, dName and tag.
     */
    private List<GridItem> chooseList = new ArrayList<GridItem>();//已选list
    /**
     * Flat list last passed to setData. dateChanged reports its size as the total, and chooseAll
     * and delNowAndChooseOther select from it, so setData must run first.
     */
    private List<GridItem> files;
    private boolean allChoose = false;
    private boolean uAllChoose = false;
    private boolean unAllChoose = false;
    private Handler handler;
    public AlbumListAdapter(Context ctx) {
        this.ctx = ctx;
        // Bound to the main looper so the row list is swapped on the UI thread even when setData
        // is called from a worker thread.
        handler=new Handler(ctx.getMainLooper());
    }

    /**
     * 清空现有数据
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 设置显示的数据
     *
     */
    public void setData(List<GridItem> f) {

        if (f != null) {
            files = f;
            LogUtil.e("files======",String.valueOf(files.size()));
            // The HashMap loses bucket order, so the groups are sorted again below.
            HashMap<String, List<GridItem>> h = sortGridItem(f);
            final ArrayList<List<GridItem>> data=new ArrayList<List<GridItem>>();

            for (Map.Entry<String, List<GridItem>> e : h.entrySet()) {
                data.add(e.getValue());
            }
            // Sorts groups newest first by the time of their first item; an empty group sorts
            // ahead of a non-empty one, and a null group compares equal.
            Collections.sort(data, new Comparator<List<GridItem>>() {
                @Override
                public int compare(List<GridItem> lhs, List<GridItem> rhs) {
                    int n = 0;
                    if (lhs == null || rhs == null) {
                        return n;
                    }
                    if (lhs.size() == 0) {
                        n = -1;
                    } else if (rhs.size() == 0) {
                        n = 1;
                    } else {
                        // Hyphens are stripped so the remaining digits compare as one long;
                        // Long.parseLong throws NumberFormatException if anything other than
                        // digits remains.
                        long lhs_time = Long.parseLong(lhs.get(0).getTime().replace("-", ""));
                        long rhs_time = Long.parseLong(rhs.get(0).getTime().replace("-", ""));
                        LogUtil.e("AlbumListAdapter==lhs_time",String.valueOf(lhs_time));
                        LogUtil.e("AlbumListAdapter==rhs_time",String.valueOf(rhs_time));
                        // A larger time returns -1 and so comes first; for example, 20 against 15
                        // gives -1.
                        n = lhs_time >rhs_time ? -1 : lhs_time == rhs_time ? 0:1;
                    }
                    return n;
                }
            });
            if(handler!=null){
                // The swap is posted, so the size logged below is the size before this update.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlbumListAdapter.this.data.clear();
                        AlbumListAdapter.this.data.addAll(data);
                        AlbumListAdapter.this.notifyDataSetChanged();
                    }
                });

            }else{
                this.data.clear();
                this.data.addAll(data);

            }
            LogUtil.e("AlbumListAdapter==setData",String.valueOf(this.data.size()));
        }
    }

    /**
     * 已选状态改变监听接口
     *
     */
    public void setChooseStatusListener(ChooseStatusListener l) {
        this.listener = l;
    }

    /**
     * 获取已选列表
     *
     */
    public List<GridItem> getChoose() {
        return chooseList;
    }

    /**
     * 将选中数据加入到已选list并且刷新页面
     *
     */
    public void addChoose(List<GridItem> fs) {
        if (fs != null) {
            for (GridItem f : fs) {
                if (!chooseList.contains(f))
                    chooseList.add(f);
            }
            dateChanged();
        }
    }

    public void addChoose(GridItem f) {
        if (f != null) {
            if (!chooseList.contains(f)) {

                chooseList.add(f);
            }
            dateChanged();
        }
    }

    /**
     * 将选中数据移出已选list并且刷新页面
     *
     * @param f
     */
    public void removeChoose(GridItem f) {
        if (f != null) {
            if (chooseList.contains(f))
                chooseList.remove(f);
            dateChanged();
        }
    }

    private void dateChanged() {
        notifyDataSetChanged();
        if (listener != null) {
            // Passes the selected count and the total item count, e.g. 3 and 40 after three of
            // forty items are chosen.
            listener.chooseStatus(chooseList.size(), files.size());
        }
    }

    /**
     * 设置是否可选
     *
     */
    public void setCanChoose(boolean can) {
        canChoose = can;
        // Leaving choose mode empties the selection, which also refreshes the view and notifies
        // the listener.
        if (!canChoose) {
            removeAllChoose();
        }
    }

    public void chooseAll() {
        chooseList.clear();
        chooseList.addAll(files);
        dateChanged();
    }
    /**
     * Inverts the selection against the full item list: with files A, B and C and only B chosen,
     * the new selection is A and C. removeAll matches by equals.
     */
    public void  delNowAndChooseOther(){
        List<GridItem> fs = new ArrayList<>();
        List<GridItem> re = new ArrayList<>();
        fs.addAll(files);
        fs.removeAll(chooseList);
        re.addAll(fs);
        chooseList.clear();
        chooseList.addAll(re);
        dateChanged();
    }

    public void removeAllChoose() {
        chooseList.clear();
        dateChanged();
    }

    public boolean isChoose(GridItem f) {
        boolean isChoose = false;
        // Returns false whenever choose mode is off, so no item counts as chosen outside it.
        if (canChoose && f != null) {
            for (GridItem file : chooseList) {
                // Compares three fields rather than identity, so a matching item from a later
                // setData still counts as chosen.
                if (file.getDetailTime().equals(f.getDetailTime()) && file.getdName().equals(f.getdName()) && file.getTag().equals(f.getTag())) {
                    isChoose = true;
                    return isChoose;
                }
            }
        }
        return isChoose;
    }

    // HashMap<String> key=time
    private HashMap<String, List<GridItem>> sortGridItem(List<GridItem> data) {
        if (data == null) {
            return null;
        }
        LogUtil.debugLog("sortGridItem item def size = %d", data.size());
        List<GridItem> list = quickSort(data);
        LogUtil.debugLog("sortGridItem item sort size= %d", list.size());
        HashMap<String, List<GridItem>> result = new HashMap<String, List<GridItem>>();
        // The list is already sorted newest first, so each bucket receives its items in that
        // order.
        for (GridItem c : list) {
            String time = c.getTime().replace("-", "");
            if (!result.containsKey(time)) {
                List<GridItem> list1 = new ArrayList<GridItem>();
                list1.add(c);
                result.put(time, list1);
            } else {
                result.get(time).add(c);
            }
        }
        return result;
    }

    // 从大到小第一个条目为基本对比值
    private List<GridItem> quickSort(List<GridItem> list) {
        if (list == null) {
            return null;
        }
        if (list.size() == 0) {
            return list;
        }
        List<GridItem> small = new ArrayList<GridItem>();
        List<GridItem> big = new ArrayList<GridItem>();
        List<GridItem> same = new ArrayList<GridItem>();
        // The first item is the pivot. Strictly newer items go to small, older items to big, and
        // items with an equal time to same in their original order, so the result is newest first.
        // For times 5, 9, 5 and 2, small is [9], same is [5] and big is [2], giving 9, 5, 5, 2.
        GridItem c = list.get(0);
        for (GridItem pic : list) {
            if (Long.parseLong(pic.getTime().replace("-", "")) < Long.parseLong(c.getTime().replace("-", ""))) {
                big.add(pic);
            }
            if (Long.parseLong(pic.getTime().replace("-", "")) > Long.parseLong(c.getTime().replace("-", ""))) {
                small.add(pic);
            }
            if (pic != c && pic.getTime().replace("-", "").equals(c.getTime().replace("-", ""))) {
                same.add(pic);
            }
        }
        small = quickSort(small);
        big = quickSort(big);

        // The input list is cleared and refilled in place, so the list given to setData, which is
        // also kept in files, is reordered too.
        list.clear();
        list.addAll(small);
        list.add(c);
        list.addAll(same);
        list.addAll(big);
        return list;
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.item_album_layout, null);
            mViewHolder = new ViewHolder();
            mViewHolder.time = (TextView) convertView.findViewById(R.id.album_date_neme);
            mViewHolder.imgs = (MyGridView) convertView.findViewById(R.id.image_video_details_gv);
            // Created only when the row view is first inflated; a recycled row keeps this inner
            // adapter and gets its new items through setData below.
            mViewHolder.adapter = new ImageGridAdapter(ctx, data.get(position), this);
            mViewHolder.imgs.setAdapter(mViewHolder.adapter);
            mViewHolder.imgs.setOverScrollMode(View.OVER_SCROLL_NEVER);
            mViewHolder.imgs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid's tag holds its row index, set on every bind, so the click resolves
                    // to the group the row shows now.
                    int p = (int) parent.getTag();
                    ad = (ImageGridAdapter) parent.getAdapter();
                    if (canChoose) {
                        unAllChoose = false;
                        allChoose = false;
                        uAllChoose = false;
                        LogUtil.debugLog("photode##view adapter");
                        if (ad != null) {
                            ad.setCanChoose(true);
                            LogUtil.debugLog("photode##view adapter != null");
                            ad.clickAction(position);
                        }
                    } else {

                        // An item whose file name after the last slash starts with thum goes to
                        // playVideo; any other goes to setAeeaylist.
                        if (data.get(p).get(position).getPath().substring(data.get(p).get(position).getPath().lastIndexOf("/") + 1, data.get(p).get(position).getPath().length()).startsWith("thum")) {
                            ad.playVideo(position);
                        } else {
                            ad.setAeeaylist(position);
                        }
                    }

                }

            });
            mViewHolder.imgs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // Returning false leaves the long press unconsumed.
                    Action.actionBroadcast(ctx, 200, "com.longse.freeip.longalbumCheck");
                    return false;
                }
            });
            convertView.setTag(mViewHolder);
        } else {

            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Set on every bind because a recycled grid may now show a different group.
        mViewHolder.imgs.setTag(position);
        // Groups built by sortGridItem always hold at least one item, which get(0) relies on; the
        // whole group shares this time.
        String t = data.get(position).get(0).getTime();
        mViewHolder.time.setText(t);
        mViewHolder.adapter.setData(data.get(position));
        LogUtil.debugLog("deadapter##setdata size = " + data.get(position).size());
        // Choose mode is passed to the inner adapter on every bind, so grids follow setCanChoose
        // after each refresh.
        mViewHolder.adapter.setCanChoose(canChoose);
        return convertView;
    }

    class ViewHolder {
        TextView time;
        MyGridView imgs;
        ImageGridAdapter adapter;

    }

    /**
     * 已选状态改变监听接口
     *
     */
    public interface ChooseStatusListener {
        /**
         * chooseNum is the selection size and curAlertNum the total item count, as dateChanged
         * passes them.
         */
        public void chooseStatus(int chooseNum, int curAlertNum);
    }
}

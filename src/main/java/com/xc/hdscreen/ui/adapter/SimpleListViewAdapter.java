/*
 * Binds a tree of groups, devices and channels to list rows, and keeps a selection of up to a
 * fixed number of online devices or channels for viewing. Taps on a row, a group check box or a
 * device check box feed chooseAction and chooseGroup. These keep three shared lists in step:
 * chosen node ids, the ChooseItem results handed out by getChooseList, and the groups drawn as
 * checked. getView then reads those lists to draw each row, and the click listeners find their
 * node through the position stored in each view's tag. startMode decides whether rows act as a
 * device picker or as a manager with detail and group edit buttons.
 */
package com.xc.hdscreen.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.annotation.Node;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.activity.BaseScrollItemListActivity;
import com.xc.hdscreen.ui.activity.DeviceDetailsActivity;
import com.xc.hdscreen.ui.activity.DirectAddDeviceActivity;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示可展开的设备树控制器
 */
public class SimpleListViewAdapter<T> extends TreeListViewAdapter<T>
        implements BaseScrollItemListActivity.ScrollItemAdapterInterface {

    /**
     * Value for startMode that shows detail buttons and group edit controls instead of check
     * boxes. Only its identity matters: it is compared with startMode, never used as a number.
     */
    public static final int DEVICE_MANAGER_MODE = 281;
    /**
     * Value for startMode that shows check boxes and lets rows be chosen and expanded by tapping.
     */
    public static final int CHOOSE_DEVICE_MODE = 893;
    /**
     * Tag stored on chooseOrExpanImg for rows whose tap should expand or collapse the node rather
     * than choose it.
     */
    private static final int EXPAN_TYPE = 1;
    /**
     * Tag stored on chooseOrExpanImg for rows whose tap toggles the node's selection.
     */
    private static final int CHOOSE_TYPE = 0;
    /**
     * Supplies the playing check, the isSN switch and the change callback. It may be null, in
     * which case nothing counts as playing and no callback fires.
     */
    private ChooseStatusChangedListener listener;
    /**
     * Read only when binding channel rows: with 1, channels whose mode is -1 are hidden; with 2,
     * every channel row is hidden.
     */
    private int startType = CHOOSE_TYPE;
    /**
     * Ids of chosen nodes. chooseAction keeps this in step with result, one entry in each list per
     * chosen node.
     */
    private List<Integer> chooseList = new ArrayList<Integer>();
    /**
     * Chosen entries, each holding the node id, mode and device info. getChooseList returns this
     * list itself, not a copy.
     */
    private List<ChooseItem> result = new ArrayList<ChooseItem>();
    /**
     * Group or device nodes drawn with a checked box. Lookups in groupIsChoose compare node ids,
     * while remove and contains use the list's own matching.
     */
    private List<Node> groupChooseList = new ArrayList<Node>();
    /**
     * Passed to chooseAction as the type: 3 gives the isSN cap of 16 or no cap, 4 gives a cap of
     * 1, and any other value gives a cap of 4.
     */
    private int deviceType = 1;//设备类型
    private boolean showOnlineNum = true;
    /**
     * Id of a collapsed root whose cate id is "1", recorded while that row is bound. The root
     * whose id is one higher gets the extra centre line, and children of this root hide their
     * divider when collapsed.
     */
    private int defaultItem = -1;
    private int startMode = DEVICE_MANAGER_MODE;//选看模式或管理模式
    private boolean isEditStatus = false;//是否是编辑状态
    private EditGroupListener editGroupListener;//编辑、删除分组回调
    /**
     * Position of the row that manager mode draws as INVISIBLE. The default -1 matches no row.
     */
    private int invisiblePosition = -1;
    /**
     * Reused for each image browse launch, so it only ever holds the one snapshot path being
     * opened.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private Context mContext;

    /**
     * Receives the delete and edit taps from group rows when they are shown in edit status. A null
     * listener makes those taps do nothing.
     */
    public void setEditGroupListener(EditGroupListener editGroupListener) {
        this.editGroupListener = editGroupListener;
    }

    /**
     * Returns the row position last set through setInvisiblePosition, or -1.
     */
    @Override
    public int getInvisiblePosition() {
        return invisiblePosition;
    }

    @Override
    public void setInvisiblePosition(int invisiblePosition) {
        // Stored before the refresh so the next getView pass hides the matching row in manager
        // mode.
        this.invisiblePosition = invisiblePosition;
        notifyDataSetChanged();
    }

    private boolean actionStatus = false;

    @Override
    public boolean setScrollStatus(boolean status, int position) {

        // Out-of-range positions skip the check and the status is always accepted.
        if (position >= 0 && position < mVisibleNodes.size()) {
            Node node = mVisibleNodes.get(position);

            // Direct devices and rows whose cate id is "-1" refuse the scroll status. The list is
            // still refreshed, and false tells the caller the row did not take it.
            if (node != null && node.getDeviceInfo() != null &&
                    (node.getDeviceInfo().isDirect() ||
                            ("-1").equals(node.getDeviceInfo().getCateId()))) {

                notifyDataSetChanged();
                return false;
            }
        }

        // Only accepted rows store the new status. The refresh redraws the rows for it.
        actionStatus = status;
        notifyDataSetChanged();
        return true;
    }

    public boolean isEditStatus() {
        return isEditStatus;
    }

    public void setEditStatus(boolean editStatus) {
        // The flag is read in getView for manager-mode group rows, so the refresh is what makes
        // the delete and edit buttons appear or vanish.
        this.isEditStatus = editStatus;
        notifyDataSetChanged();
    }

    /**
     * 设置启动模式
     * startMode 选看模式为：CHOOSE_DEVICE_MODE，管理模式为：DEVICE_MANAGER_MODE
     */
    public void setStartMode(int startMode) {
        // The listeners and the margin change made when a row is first inflated read startMode at
        // that moment. Recycled rows keep what they were given, so this should be set before the
        // list inflates its rows.
        this.startMode = startMode;
    }

    /**
     * 设备是否正在播放
     *
     * @return (为true表示正在使用，为false表示未使用)
     */
    boolean ifDeviceIsPlay(ChooseItem item) {
        // Called before a node is added, so a device the listener reports as playing gets a toast
        // and is never added to the selection.
        return listener == null ? false : listener.isPlaying(item);//true(正在使用)
    }

    /**
     * 设置是否显示在线设备数量
     */
    public void setShowOnlineNum(boolean showOnlineNum) {
        // When false, group rows hide the online/total count, and the group check box is shown or
        // hidden by the number of children instead of getDeviceNum.
        this.showOnlineNum = showOnlineNum;
    }

    /**
     * 分组下是否没有任何已选中的设备
     */
    private boolean rmAgain(Node n) {
        // Walks the subtree of a group. It returns true only when every descendant group is itself
        // non-empty and no leaf under n is chosen. A null node, a leaf, or a group whose child
        // list is null or empty returns false, and so does the first chosen leaf or nested false
        // it meets.
        if (n != null) {
            if (!n.isLeaf()) {
                List<Node> l = n.getChildren();

                if (l != null) {
                    if (l.size() == 0) {
                        return false;
                    }

                    for (Node r : l) {
                        if (r.isLeaf()) {
                            if (isChoose(r.getId())) {
                                return false;
                            }
                        } else {
                            if (!rmAgain(r)) {
                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Matches by id, so a different Node object with the same id counts as checked.
     */
    private boolean groupIsChoose(Node n) {
        if (n != null) {
            for (Node t : groupChooseList) {
                if (t.getId() == n.getId()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Marks a group and all its ancestors as checked, climbing through getParent. The climb stops
     * at the first group already in the list, because its ancestors were added when it was.
     */
    private void addGroup(Node n) {
        if (n != null) {
            if (!n.isLeaf()) {
                for (Node t : groupChooseList) {
                    if (t.getId() == n.getId()) {
                        return;
                    }
                }

                groupChooseList.add(n);

                if (n.getParent() != null) {
                    addGroup(n.getParent());
                }
            } else {
                // A leaf itself is never added; its parent is marked instead. The extra
                // grandparent call covers the case where the parent was already present: the climb
                // from the parent then stops at once, and the grandparent would otherwise be
                // skipped.
                if (n.getParent() != null) {
                    if (n.getParent().isRoot()) {
                        addGroup(n.getParent());
                    } else {
                        addGroup(n.getParent());
                        addGroup(n.getParent().getParent());
                    }
                }
            }
        }
    }

    /**
     * Recursively tries to choose every leaf under n. It is the handler behind the group and
     * device check boxes when they are not yet checked.
     */
    private void chooseGroup(Node n) {
        if (n != null) {
            // The walk stops adding once the chosen count reaches the cap exactly: 16 when the
            // listener reports isSN, or 4 for any type other than 3. Example: with type 1 and 4
            // ids already chosen, every further call returns here at once.
            if ((listener != null && listener.isSN() && chooseList.size() == 16) ||
                    (deviceType != 3 && chooseList.size() == 4) ||
                    (deviceType != 3 && chooseList.size() == 4)) {
                return;
            }

            if (n.isLeaf()) {
                LogUtil.debugLog("testgroupchoose##node = %s", n.toString());
                // chooseAction toggles, so a leaf that was already chosen is deselected by this
                // call rather than kept.
                chooseAction(n, deviceType);
                // After the toggle, a chosen leaf marks its parent chain. An unchosen leaf removes
                // the parent mark, but only when none of its siblings is still chosen.
                if (isChoose(n.getId())) {
                    addGroup(n);
                    notifyDataSetChanged();
                } else {
                    if (n.getParent() != null) {
                        List<Node> l = n.getParent().getChildren();

                        if (l != null) {
                            for (Node r : l) {
                                if (isChoose(r.getId())) {
                                    return;
                                }
                            }

                            groupChooseList.remove(n.getParent());
                            notifyDataSetChanged();
                        }
                    }
                }
            } else {
                List<Node> l = n.getChildren();

                if (l != null) {
                    for (Node r : l) {
                        chooseGroup(r);
                    }
                }

                // Only a root marks itself here. Lower groups are marked through addGroup when one
                // of their leaves is chosen.
                if (n.isRoot()) {
                    if (!groupChooseList.contains(n)) {
                        groupChooseList.add(n);
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Undoes a group's selection. Every chosen leaf under n is toggled off through chooseAction,
     * and every nested group is unmarked, depth first.
     */
    private void cancelGroupChoose(Node n) {
        if (n != null) {
            List<Node> l = n.getChildren();

            if (l != null) {
                for (Node r : l) {
                    LogUtil.debugLog("testchoose##rmgroup n = %s", r.toString());
                    if (r.isLeaf()) {
                        if (isChoose(r.getId())) {
                            chooseAction(r, deviceType);
                        }
                    } else {
                        groupChooseList.remove(r);
                        cancelGroupChoose(r);
                    }
                }
            }

            groupChooseList.remove(n);

            // A non-root group unmarks its parent only when none of the parent's children, n
            // included, still has a chosen leaf or a checked group. The first one found keeps the
            // parent checked and ends the call after a refresh.
            if (!n.isRoot()) {
                List<Node> le = n.getParent().getChildren();

                if (le != null) {
                    for (Node f : le) {
                        if (f.isLeaf()) {
                            if (isChoose(f.getId())) {
                                notifyDataSetChanged();
                                return;
                            }
                        } else {
                            if (groupIsChoose(f)) {
                                notifyDataSetChanged();
                                return;
                            }
                        }
                    }

                    // Reached only when the loop above found nothing still chosen under the
                    // parent.
                    groupChooseList.remove(n.getParent());
                }
            }


            notifyDataSetChanged();
        }
    }

    /**
     * Sets startType, which getView reads only for channel rows.
     */
    public void setType(int type) {
        startType = type;
    }

    /**
     * Returns the adapter's own list, so a caller that changes it changes the selection that
     * getView draws.
     */
    public List<ChooseItem> getChooseList() {
        return result;
    }

    /**
     * Linear scan of chosen ids. It is cheap because the selection is capped at 1, 4 or 16
     * entries, or at the number of rows for type 3 without isSN.
     */
    private boolean isChoose(int id) {
        for (int i : chooseList) {
            if (i == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reports the current chosen count after each add or remove that reaches it. An attempt
     * refused by a cap or by the playing check does not report.
     */
    private void actionListener() {
        if (listener != null && chooseList != null) {
            listener.chooseStatusChanged(chooseList.size());
        }
    }

    /**
     * Toggles one node in the selection. A chosen node is removed from both chooseList and result.
     * An unchosen node is added unless a cap is reached or the listener says it is playing. Rows
     * without device info are ignored, and so are offline rows, where the flag is empty or "0".
     */
    private void chooseAction(Node node, int type) {
        if (node == null || node.getDeviceInfo() == null) {
            return;
        }

        if (TextUtils.isEmpty(node.getDeviceInfo().getIfOnLine()) || node.getDeviceInfo().getIfOnLine().equals("0"))
            return;
        LogUtil.e("是不是直连设备c1111", node.toString());
        int id = node.getId();
        int size = chooseList.size();

        // With type 3 and isSN, the cap is 16. Without isSN, type 3 has no cap at all.
        if (type == 3) {
            if (listener != null && listener.isSN()) {
                if (size < 16) {
                    // Removal path: finding the id already chosen removes it from both lists and
                    // returns after the callback, so tapping a chosen row always deselects it.
                    for (int i : chooseList) {
                        if (i == id) {
                            chooseList.remove(Integer.valueOf(id));

                            for (ChooseItem it : result) {
                                if (it.id == node.getId()) {
                                    result.remove(it);
                                    notifyDataSetChanged();
                                    actionListener();
                                    return;
                                }
                            }

                        }
                    }

                    ChooseItem c = new ChooseItem();
                    c.id = node.getId();
                    c.mode = node.getMode();
                    c.info = node.getDeviceInfo();
                    LogUtil.e("是不是直连设备c1111", c.toString());

                    if (ifDeviceIsPlay(c)) {
                        LogUtil.e("是不是直连设备type", "正在播放");
                        Toast.makeText(mContext, R.string.device_isplay, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    result.add(c);
                    chooseList.add(Integer.valueOf(id));
                    notifyDataSetChanged();
                } else {
                    for (int i : chooseList) {
                        if (i == id) {
                            chooseList.remove(Integer.valueOf(id));

                            for (ChooseItem it : result) {
                                if (it.id == node.getId()) {
                                    result.remove(it);
                                    notifyDataSetChanged();
                                    actionListener();
                                    return;
                                }
                            }
                        }
                    }

                    Toast.makeText(mContext, R.string.add_sixten_is, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            } else {

                for (int i : chooseList) {
                    if (i == id) {
                        chooseList.remove(Integer.valueOf(id));

                        for (ChooseItem it : result) {
                            if (it.id == node.getId()) {
                                result.remove(it);
                                notifyDataSetChanged();
                                actionListener();
                                return;
                            }
                        }
                    }
                }

                ChooseItem c = new ChooseItem();
                c.id = node.getId();
                c.mode = node.getMode();
                c.info = node.getDeviceInfo();
                LogUtil.e("是不是直连设备c1111", c.toString());
                if (ifDeviceIsPlay(c)) {
                    LogUtil.e("是不是直连设备type", "正在播放");
                    Toast.makeText(mContext, R.string.device_isplay, Toast.LENGTH_SHORT).show();
                    return;
                }

                result.add(c);
                chooseList.add(Integer.valueOf(id));
                notifyDataSetChanged();
            }

            actionListener();
        } else {
            // Other types cap the selection at 1 for type 4 and at 4 otherwise. Example: type 4
            // with one device chosen means size 1 is not below 1. Tapping that device removes it,
            // and tapping any other shows add_vr_is.
            if (size < (type == 4 ? 1 : 4)) {
                for (int i : chooseList) {
                    if (i == id) {
                        chooseList.remove(Integer.valueOf(id));

                        for (ChooseItem it : result) {
                            if (it.id == node.getId()) {
                                result.remove(it);
                                notifyDataSetChanged();
                                actionListener();
                                return;
                            }
                        }
                    }
                }

                ChooseItem c = new ChooseItem();
                c.id = node.getId();
                c.mode = node.getMode();
                c.info = node.getDeviceInfo();

                if (ifDeviceIsPlay(c)) {
                    Toast.makeText(mContext, R.string.device_isplay, Toast.LENGTH_SHORT).show();
                    return;
                }
                LogUtil.e("是不是直连设备c222222", c.toString());
                result.add(c);
                chooseList.add(Integer.valueOf(id));
                notifyDataSetChanged();
                actionListener();
            } else {
                for (int i : chooseList) {
                    if (i == id) {
                        chooseList.remove(Integer.valueOf(id));

                        for (ChooseItem it : result) {
                            if (it.id == node.getId()) {
                                result.remove(it);
                                notifyDataSetChanged();
                                actionListener();
                                return;
                            }
                        }
                    }
                }

                if (type == 4) {
                    Toast.makeText(mContext, R.string.add_vr_is, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.add_four_is, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * @param tree
     * @param context
     * @param datas
     * @param defaultExpandLevel 默认展开几级树
     * @param type               设备类型
     */
    public SimpleListViewAdapter(ListView tree, Context context, List<T> datas,
                                 int defaultExpandLevel, ChooseStatusChangedListener listener, int type)
            throws IllegalAccessException {
        // The superclass builds the tree from datas and fills mVisibleNodes and mInflater, which
        // every later method depends on.
        super(tree, context, datas, defaultExpandLevel);
        // Kept for toasts, resources, Glide and activity launches. The snapshot viewer casts it to
        // Activity, so it must be one.
        mContext = context;
        // type sets the selection cap used by chooseAction and chooseGroup, and the deviceType 4
        // layout in getView.
        deviceType = type;
        this.listener = listener;
    }

    /**
     * Builds or reuses a row and draws it for the node's type: 0 for a group, 1 for a device, and
     * 2 for a channel. Click listeners are attached once per inflated row. Because they find the
     * node through the position in the clicked view's tag, the tags are reset on every bind.
     */
    @Override
    public View getView(final Node node, final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater
                    .inflate(R.layout.device_listview_item, parent, false);
            holder = new ViewHolder();

            // 没有子节点的item如果不divider当前和下一个item区分开则按这个区分开
            holder.line = convertView.findViewById(R.id.line);
            holder.line_device = convertView.findViewById(R.id.line_device);
            // 一级分组第一个item上面分割线
            holder.line_top = convertView.findViewById(R.id.line_top);
            // 一级分组最后一个item下面velovity>=8距离，加分割线velovity<=7使用一级分组底部加一张透明图片
            holder.line_center = convertView.findViewById(R.id.line_center);
            holder.line_center_child = convertView.findViewById(R.id.line_center_child);
            holder.imageview_icon = (ImageView) convertView.findViewById(R.id.imageview_icon);
            holder.groupLayout = (RelativeLayout) convertView.findViewById(R.id.group_layout);
            holder.groupLayout_line = (LinearLayout) convertView.findViewById(R.id.line_layout);
            holder.groupName = (TextView) convertView.findViewById(R.id.group_name_text);
            holder.deviceType = (TextView) convertView.findViewById(R.id.device_type);
            holder.groupNum = (TextView) convertView.findViewById(R.id.group_num);
            holder.groupNumEdit = (TextView) convertView.findViewById(R.id.group_num_edit);
            holder.del = (ImageView) convertView.findViewById(R.id.del);
            holder.edit = (ImageView) convertView.findViewById(R.id.edit);
            holder.groupChooseImg = (ImageView) convertView.findViewById(R.id.group_choose_img);
            holder.deviceLayout = (RelativeLayout) convertView.findViewById(R.id.device_layout);
            holder.deviceRl = (RelativeLayout) convertView.findViewById(R.id.device_rl);
            holder.deviceImg = (CircleImageView) convertView.findViewById(R.id.device_img);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceStatus = (TextView) convertView.findViewById(R.id.device_status);
            holder.chooseOrExpanImg = (ImageView) convertView.findViewById(R.id.choose_img);
            holder.nvrChooseImg = (ImageView) convertView.findViewById(R.id.nvr_choose_img);
            holder.isVip = (ImageView) convertView.findViewById(R.id.is_vip);
            // Added once per inflated row, since recycled rows keep their layout params. In
            // manager mode the detail button sits further from the edge.
            if (startMode == DEVICE_MANAGER_MODE) {
                ViewGroup.MarginLayoutParams lpnvr = (ViewGroup.MarginLayoutParams) holder.nvrChooseImg.getLayoutParams();
                lpnvr.rightMargin = lpnvr.rightMargin
                        + mContext.getResources().getDimensionPixelSize(R.dimen.dev_padding_bottom);
                holder.nvrChooseImg.setLayoutParams(lpnvr);

            }
            holder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the adapter position set in the binding part below, so the
                    // handler always acts on the row currently shown, not the one it was created
                    // for.
                    int p = (int) (v.getTag());
                    Node n = mVisibleNodes.get(p);
                    if (editGroupListener != null) {
                        // Only the cate id and name reach the listener. A row without device info
                        // ignores the tap.
                        EqupInfo equpInfo = n.getDeviceInfo();
                        if (equpInfo != null) {
                            CateItem cateItem = new CateItem();
                            cateItem.setCateId(equpInfo.getCateId());
                            cateItem.setCateName(equpInfo.getCateName());
                            editGroupListener.delGroup(cateItem);
                        }
                    }
                }
            });
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (int) (v.getTag());
                    Node n = mVisibleNodes.get(p);
                    if (editGroupListener != null) {
                        EqupInfo equpInfo = n.getDeviceInfo();
                        if (equpInfo != null) {
                            CateItem cateItem = new CateItem();
                            cateItem.setCateId(equpInfo.getCateId());
                            cateItem.setCateName(equpInfo.getCateName());
                            editGroupListener.editGroup(cateItem);
                        }
                    }
                }
            });
            holder.nvrChooseImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (int) (v.getTag());
                    Node n = mVisibleNodes.get(p);
                    // In manager mode this button opens details. Direct devices open the direct
                    // add screen with type 2, and every other device opens DeviceDetailsActivity.
                    if (startMode == DEVICE_MANAGER_MODE) {
                        //直接进入编辑页
                        LogUtil.e("SimpleListViewAdapter==", String.valueOf(n));
                        if (n.getDeviceInfo() != null && n.getDeviceInfo().isDirect()) {
                            DAO dao = new DAO(mContext);
                            List<RtspDeviceInfo> deviceInfos = dao.getRtspDevices();
                            RtspDeviceInfo info = null;

                            // Matches a stored RTSP device by both connect URL and name. If none
                            // matches, info stays null and is still passed on as the "content"
                            // extra.
                            for (RtspDeviceInfo item : deviceInfos) {
                                if (item.toConnetcinfo().getUrlString().equals(n.getDeviceInfo().getDeviceConnectServer())
                                        && item.getDeviceName().equals(n.getDeviceInfo().getDeviceName())) {
                                    info = item;
                                    break;
                                }
                            }

                            Intent i = new Intent(mContext, DirectAddDeviceActivity.class);
                            i.putExtra("type", 2);
                            i.putExtra("content", info);//把对象传递出去
                            mContext.startActivity(i);
                            return;
                        }

                        DeviceDetailsActivity.startDeviceDetailsActivity(mContext, n);
                        return;
                    } else {
                        // In choose mode this button toggles the whole device or group. A checked
                        // node is cleared and collapsed; an unchecked one is chosen and expanded.
                        if (groupIsChoose(n)) {
                            LogUtil.debugLog("testchoose##groupLayoutcancelgroup before groupchooselist = %s", groupChooseList);
                            cancelGroupChoose(n);
                            LogUtil.debugLog("testchoose##groupLayoutcancelgroup after groupchooselist = %s", groupChooseList);

                            if (n.isExpand()) {
                                expandOrCollapse(p);
                            }
                        } else {
                            LogUtil.debugLog("testchoose##groupLayoutchoosegroup before groupchooselist = %s", groupChooseList);
                            chooseGroup(n);

                            // If choosing put nothing under the node, for example because every
                            // leaf was offline or the cap was already reached, the check mark just
                            // added is taken back off.
                            if (rmAgain(n)) {
                                groupChooseList.remove(n);
                            }

                            LogUtil.debugLog("testchoose##groupLayoutchoosegroup after groupchooselist = %s", groupChooseList);

                            if (!n.isExpand()) {
                                expandOrCollapse(p);
                            }
                        }

                        // Children that are still checked groups are passed to
                        // expandOrCollapseTrue with their id and true.
                        for (Node l : n.getChildren()) {
                            if (groupIsChoose(l)) {
                                expandOrCollapseTrue(l.getId(), true);
                            }
                        }

                    }
                    notifyDataSetChanged();
                }
            });
            holder.groupChooseImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (int) (v.getTag());
                    Node n = mVisibleNodes.get(p);

                    // Same toggle as the device check box above, but for group rows. It is
                    // attached in both modes, although manager mode hides this image.
                    if (groupIsChoose(n)) {
                        LogUtil.debugLog("testchoose##groupLayoutcancelgroup before groupchooselist = %s", groupChooseList);
                        cancelGroupChoose(n);
                        LogUtil.debugLog("testchoose##groupLayoutcancelgroup after groupchooselist = %s", groupChooseList);

                        if (n.isExpand()) {
                            expandOrCollapse(p);
                        }
                    } else {
                        LogUtil.debugLog("testchoose##groupLayoutchoosegroup before groupchooselist = %s", groupChooseList);
                        chooseGroup(n);

                        if (rmAgain(n)) {
                            groupChooseList.remove(n);
                        }

                        LogUtil.debugLog("testchoose##groupLayoutchoosegroup after groupchooselist = %s", groupChooseList);

                        if (!n.isExpand()) {
                            expandOrCollapse(p);
                        }
                    }

                    for (Node l : n.getChildren()) {
                        if (groupIsChoose(l)) {
                            expandOrCollapseTrue(l.getId(), true);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            holder.deviceImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = (int) (view.getTag());
                    // The tag is -1 unless binding found a snapshot file for this row, so taps on
                    // rows without a snapshot do nothing.
                    if (p >= 0) {
                        LogUtil.e("holderdeviceImggetPath===", "666666666666");
                        String path = Environment.getExternalStorageDirectory() + "/p2p/demoimg/";
                        File dir = FileUtil.getDir(path);
                        File file = null;
                        Node n = mVisibleNodes.get(p);
                        if (n.getDeviceInfo() != null) {
                            // The file name must follow the same rule as the binding code: IPC
                            // devices use the device id alone, and others append the node mode.
                            // Example: id "A1" with mode 2 gives "A12.jpeg".
                            String dev = n.getDeviceInfo().getEquoModleStr();
                            if ("IPC".equals(dev)) {
                                file = new File(dir, n.getDeviceInfo().getEqupId() + ".jpeg");
                            } else {
                                file = new File(dir, n.getDeviceInfo().getEqupId() + n.getMode() + ".jpeg");
                            }

                        }
                        //查看图片
                        if (file != null && file.exists()) {//开启图片查看页
                            images.clear();
                            LogUtil.e("holderdeviceImggetPath===", file.getPath());
                            images.add(file.getPath());
                            Activity activity = (Activity) mContext;
                            Action.startImageBrowseActivity(activity, images, -2);
                        }
                    }
                }
            });
            // Row taps are wired only in choose mode. In manager mode the group and device layouts
            // have no click handler from this adapter.
            if (startMode == CHOOSE_DEVICE_MODE) {
                holder.groupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int p = (int) (v.getTag());
                        expandOrCollapse(p);
                    }
                });

                holder.deviceLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int p = (int) (v.getTag());
                        // The tag of the fourth child of the row layout decides the action. It is
                        // expected to hold EXPAN_TYPE or CHOOSE_TYPE, as set on chooseOrExpanImg
                        // during binding. A value of -1 matches neither, so the tap does nothing.
                        View child = (View) ((ViewGroup) v).getChildAt(3);
                        int status = (int) (child.getTag());
                        Node n = mVisibleNodes.get(p);
                        LogUtil.debugLog("testchoose##status = %d", status);
                        if (status == EXPAN_TYPE) {
                            expandOrCollapse(p);
                        } else if (status == CHOOSE_TYPE) {
                            // A channel row's own device info is checked here. A missing or null
                            // online flag is treated as offline.
                            if (TextUtils.isEmpty(n.getDeviceInfo().getIfOnLine()) || n.getDeviceInfo().getIfOnLine().equals("0")) {
                                Toast.makeText(mContext, R.string.device_unline, Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                // Choosing a single row then updates the check marks on its parent
                                // and grandparent. Each is unmarked when nothing under it remains
                                // chosen, and marked again otherwise.
                                chooseAction(n, deviceType);

                                if (n.getParent() != null) {
                                    if (rmAgain(n.getParent())) {
                                        groupChooseList.remove(n.getParent());
                                    } else {
                                        addGroup(n.getParent());
                                    }

                                    if (n.getParent().getParent() != null) {
                                        if (rmAgain(n.getParent().getParent())) {
                                            groupChooseList.remove(n.getParent().getParent());
                                        } else {
                                            addGroup(n.getParent().getParent());
                                        }
                                    }
                                }

                                notifyDataSetChanged();
                            }
                        }
                        notifyDataSetChanged();
                        LogUtil.debugLog("testchoose##chooselist chooselist = %s", chooseList);
                    }
                });


            }

            // A recycled row returns its holder below, so everything above runs only once per
            // inflated view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every tag that a listener reads is reset here. deviceImg and deviceRl start at -1, so
        // the snapshot viewer only opens where a snapshot was found, and chooseOrExpanImg starts
        // at -1 until the row type sets a mode.
        holder.del.setTag(position);
        holder.edit.setTag(position);
        holder.deviceImg.setTag(-1);
        holder.deviceRl.setTag(-1);
        holder.nvrChooseImg.setTag(position);
        holder.groupChooseImg.setTag(position);
        holder.groupLayout.setTag(position);
        holder.deviceLayout.setTag(position);
        holder.chooseOrExpanImg.setTag(-1);
        holder.isVip.setTag(position);
        // A recycled row may have been hidden by a channel rule or by invisiblePosition, so every
        // bind starts visible.
        convertView.setVisibility(View.VISIBLE);

        int type = node.getType();
        EqupInfo equpInfo = node.getDeviceInfo();
        int mode = node.getMode();
        //调整勾选按钮位置
        android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams)
                holder.groupChooseImg.getLayoutParams();
        android.widget.RelativeLayout.LayoutParams lp_num = (android.widget.RelativeLayout.LayoutParams)
                holder.groupNum.getLayoutParams();
        // For type 4, the group count takes the right edge and both check boxes are hidden. A
        // value of 0 in addRule clears the rule. Other types pin the check box to the right and
        // show both boxes.
        if (deviceType == 4) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            holder.groupChooseImg.setLayoutParams(lp);
            lp_num.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            holder.groupNum.setLayoutParams(lp_num);
            holder.nvrChooseImg.setVisibility(View.INVISIBLE);
            holder.groupChooseImg.setVisibility(View.INVISIBLE);
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
            holder.groupChooseImg.setLayoutParams(lp);
            lp_num.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            holder.groupNum.setLayoutParams(lp_num);
            holder.nvrChooseImg.setVisibility(View.VISIBLE);
            holder.groupChooseImg.setVisibility(View.VISIBLE);
        }
        if (type == 0) {//根节点
            holder.imageview_icon.setVisibility(View.VISIBLE);
            holder.groupLayout.setVisibility(View.VISIBLE);
            holder.groupLayout_line.setVisibility(View.VISIBLE);
            holder.deviceLayout.setVisibility(View.GONE);

            // An icon of -1 means no icon. It is made INVISIBLE rather than GONE, which keeps the
            // row's spacing.
            if (node.getIcon() == -1) {
                holder.imageview_icon.setVisibility(View.INVISIBLE);
            } else {
                holder.imageview_icon.setVisibility(View.VISIBLE);
                holder.imageview_icon.setImageResource(node.getIcon());//无设置右边图标不显示
            }

            holder.groupName.setText(node.getLabel());
            holder.line_top.setVisibility(View.GONE);//一级分组顶部白色部分为分割线
            holder.line_center.setVisibility(View.GONE);//总分割线
            convertView.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dev_minHeight));
            holder.groupLayout_line.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dev_minHeight));//textview所在的LinearLayout高度，保证点击图片也能查看文件夹文件

            // Recording defaultItem here makes the line below depend on the order rows are bound.
            // Example: if the collapsed cate "1" root has id 5, the root with id 6 gets the centre
            // line and the taller minimum height.
            if (node.getDeviceInfo() != null && "1".equals( node.getDeviceInfo().getCateId()) && !node.isExpand()) {
                defaultItem = node.getId();
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
                int id = node.getId();
                if ((id == (defaultItem + 1))) {
                    holder.line_center.setVisibility(View.VISIBLE);//总分割线
                    convertView.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dev_minHeight_and));
                    holder.groupLayout_line.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.dev_minHeight_and));
                }
            }
            // Drawn as online over total, for example "3/7". numTotal decides whether the check
            // box is shown: the device count, or the child count when counts are hidden.
            int groupDeviceNum = node.getOnlineDeviceNum();
            int deviceNum = node.getDeviceNum();
            int numTotal = deviceNum;
            holder.groupNum.setText(groupDeviceNum + "/" + deviceNum);
            if (!showOnlineNum) {
                numTotal = node.getChildren().size();
                holder.groupNum.setVisibility(View.INVISIBLE);
            }
            if (node.isExpand()) {
                holder.line.setVisibility(View.GONE);
            } else {
                holder.line.setVisibility(View.VISIBLE);
            }

            if (groupIsChoose(node)) {
                holder.groupChooseImg.setImageResource(R.drawable.icon_check_press_3x);
            } else {
                holder.groupChooseImg.setImageResource(R.drawable.icon_check_nor_3x);
            }


            // A group with nothing in it has no check box to tap, though it keeps its space.
            if (numTotal == 0) {
                holder.groupChooseImg.setVisibility(View.INVISIBLE);
            } else {
                holder.groupChooseImg.setVisibility(View.VISIBLE);
            }
            // Manager mode drops both check boxes. Edit status shows delete and edit only for
            // groups whose cate id is not "1", "0" or "-1", and it moves the count into
            // groupNumEdit.
            if (startMode == DEVICE_MANAGER_MODE) {
                holder.groupChooseImg.setVisibility(View.GONE);
                holder.nvrChooseImg.setVisibility(View.GONE);
                if (isEditStatus && node.getDeviceInfo() != null && !("1").equals(node.getDeviceInfo().getCateId()) && !("0").equals(node.getDeviceInfo().getCateId()) &&
                        isEditStatus && !("-1").equals(node.getDeviceInfo().getCateId())) {
                    holder.groupNumEdit.setText(holder.groupNum.getText());
                    holder.groupNumEdit.setVisibility(View.VISIBLE);
                    holder.groupNum.setVisibility(View.GONE);
                    holder.del.setVisibility(View.VISIBLE);
                    holder.edit.setVisibility(View.VISIBLE);
                } else {
                    holder.groupNumEdit.setText(holder.groupNum.getText());
                    holder.groupNumEdit.setVisibility(View.GONE);
                    holder.groupNum.setVisibility(View.VISIBLE);
                    holder.del.setVisibility(View.GONE);
                    holder.edit.setVisibility(View.GONE);
                }
            }
            // Group rows are never indented. Only device and channel rows receive padding from
            // their level.
            convertView.setPadding(0, 0, 0, 0);
        } else if (type == 1) {//子节点
            holder.groupLayout.setVisibility(View.GONE);
            holder.groupLayout_line.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.VISIBLE);
            holder.deviceStatus.setVisibility(View.VISIBLE);
            holder.deviceImg.setVisibility(View.VISIBLE);
            holder.deviceRl.setVisibility(View.VISIBLE);

            // The choose or expand image only appears in choose mode. Its tag, set below, tells
            // the row tap what to do.
            if (startMode == CHOOSE_DEVICE_MODE) {
                holder.chooseOrExpanImg.setVisibility(View.VISIBLE);
            } else {
                holder.chooseOrExpanImg.setVisibility(View.GONE);
            }
            holder.deviceName.setText(equpInfo.getDeviceName());
            String deviceType = equpInfo.getEquoModleStr();
            holder.deviceType.setText(deviceType);
            holder.deviceType.setVisibility(View.VISIBLE);
            // Only "1" counts as online. Any other value, including null, is drawn as offline.
            if ("1".equals(equpInfo.getIfOnLine())) {
                holder.deviceStatus.setText(R.string.device_online);
                holder.deviceStatus.setBackgroundResource(R.drawable.device_online_status);
                holder.deviceStatus.setTextColor(Color.parseColor("#888888"));
                holder.deviceType.setTextColor(Color.parseColor("#666666"));
                holder.deviceName.setTextColor(Color.parseColor("#666666"));
            } else {
                holder.deviceStatus.setText(R.string.device_offline);
                holder.deviceStatus.setBackgroundResource(R.drawable.device_offline_status);
                holder.deviceStatus.setTextColor(Color.parseColor("#cccccc"));
                holder.deviceType.setTextColor(Color.parseColor("#999999"));
                holder.deviceName.setTextColor(Color.parseColor("#999999"));
            }
            // IPC rows are chosen directly. Any other device is a parent of channels: its row tap
            // expands it, and its check box chooses its channels.
            if ("IPC".equals(deviceType)) {
                String des = equpInfo.getDeviceDetatilType();

                if (startMode == SimpleListViewAdapter.CHOOSE_DEVICE_MODE) {
                    holder.chooseOrExpanImg.setTag(CHOOSE_TYPE);
                    if (isChoose(node.getId())) {
                        LogUtil.debugLog("simplelist##choosenode id = %d", node.getId());
                        holder.chooseOrExpanImg.setImageResource(R.drawable.icon_check_press_3x);
                    } else {
                        holder.chooseOrExpanImg.setImageResource(R.drawable.icon_check_nor_3x);
                    }
                    holder.nvrChooseImg.setVisibility(View.GONE);
                } else {
                    holder.nvrChooseImg.setVisibility(View.VISIBLE);
                    holder.nvrChooseImg.setImageResource(R.drawable.icon_manager_detail_3x);
                }
                String path = Environment.getExternalStorageDirectory() + "/p2p/demoimg/";
                File dir = FileUtil.getDir(path);
                // The same file name rule as the snapshot viewer uses for IPC devices. Setting the
                // tags to the position is what enables that viewer for this row.
                File file = new File(dir, equpInfo.getEqupId() + ".jpeg");
                //查看图片
                if (file != null && file.exists()) {
                    holder.deviceImg.setTag(position);
                    holder.deviceRl.setTag(position);
                    Glide.with(mContext)
                            .load(Uri.fromFile(file).toString())
                            .into(holder.deviceImg);
                } else {
                    // Without a snapshot, detail type "IPC_5" gets its own default image and every
                    // other IPC gets the plain one.
                    if (("IPC_5").equals(des)) {
                        holder.deviceImg.setImageResource(R.drawable.icon_fish_3x);//鱼眼默认图
                    } else {//普通ipc图片
                        holder.deviceImg.setImageResource(R.drawable.icon_ipc_3x);
                    }
                }
            } else {
                holder.deviceImg.setImageResource(R.drawable.icon_nvr_3x);
                if (startMode == SimpleListViewAdapter.CHOOSE_DEVICE_MODE) {
                    // EXPAN_TYPE makes the row tap expand or collapse this device instead of
                    // choosing it.
                    holder.chooseOrExpanImg.setTag(EXPAN_TYPE);
                    if (node.getIcon() == -1) {//是否有右边icon
                        holder.chooseOrExpanImg.setVisibility(View.GONE);
                    } else {
                        holder.chooseOrExpanImg.setVisibility(View.VISIBLE);
                        holder.chooseOrExpanImg.setImageResource(node.getIcon());
                    }
                    holder.nvrChooseImg.setVisibility(View.VISIBLE);
                    // The device's check box reflects groupChooseList, because its channels are
                    // chosen through chooseGroup like a group's children.
                    if (groupIsChoose(node)) {
                        holder.nvrChooseImg.setImageResource(R.drawable.icon_check_press_3x);
                    } else {
                        holder.nvrChooseImg.setImageResource(R.drawable.icon_check_nor_3x);
                    }

                } else {
                    holder.nvrChooseImg.setVisibility(View.VISIBLE);
                    holder.nvrChooseImg.setImageResource(R.drawable.icon_manager_detail_3x);
                }

            }

            // The cloud badge is shown for devices that are not direct and whose
            // getUseCloudStorage is "1".
            if (mVisibleNodes.get(position).getDeviceInfo() != null) {
                if (!mVisibleNodes.get(position).getDeviceInfo().isDirect()) {
                    if ("1".equals(equpInfo.getUseCloudStorage())) {
                        holder.isVip.setVisibility(View.VISIBLE);
                    } else {
                        holder.isVip.setVisibility(View.GONE);
                    }
                }
            }

            holder.line_device.setVisibility(View.VISIBLE);
            // Indent depends on the node's level and on whether it is expanded or ungrouped (group
            // position -1). deviceRl's margin is kept within one to two steps of level*30. Example
            // at level 1: a collapsed row's margin goes from 0 to 30, then 60, and stays there. An
            // expanded row's margin drops back to 30 once it reaches 60.
            if (node.isExpand() || node.getGroupPosition() == -1) {//动态修改子类距离左边的距离
                convertView.setPadding(node.getLevel() * 30, 0, 0, 0);

                ViewGroup.MarginLayoutParams lpl = (ViewGroup.MarginLayoutParams) holder.deviceRl.getLayoutParams();
                if (lpl.leftMargin >= node.getLevel() * 30 * 2) {
                    lpl.leftMargin = node.getLevel() * 30;
                    holder.deviceRl.setLayoutParams(lpl);
                }

                ViewGroup.MarginLayoutParams lpl1 = (ViewGroup.MarginLayoutParams) holder.line_device.getLayoutParams();
                lpl1.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.padding_left);
                holder.line_device.setLayoutParams(lpl1);
            } else {//设备和分组距离左边距离相等
                convertView.setPadding(0, 0, 0, 0);

                ViewGroup.MarginLayoutParams lpl = (ViewGroup.MarginLayoutParams) holder.deviceRl.getLayoutParams();
                if (lpl.leftMargin < node.getLevel() * 30 * 2) {
                    lpl.leftMargin = lpl.leftMargin + node.getLevel() * 30;
                    holder.deviceRl.setLayoutParams(lpl);
                }

                ViewGroup.MarginLayoutParams lpl1 = (ViewGroup.MarginLayoutParams) holder.line_device.getLayoutParams();
                lpl1.leftMargin = 0;
                holder.line_device.setLayoutParams(lpl1);

                // Children of the collapsed cate "1" root recorded in defaultItem lose their
                // divider.
                if (node.getParent() != null && node.getParent().getId() == defaultItem) {
                    holder.line_device.setVisibility(View.GONE);
                }
            }
        } else if (type == 2) {//通道节点
            holder.nvrChooseImg.setVisibility(View.GONE);
            holder.groupLayout.setVisibility(View.GONE);
            holder.deviceType.setVisibility(View.GONE);
            holder.groupLayout_line.setVisibility(View.GONE);
            holder.deviceLayout.setVisibility(View.VISIBLE);

            if (startMode == CHOOSE_DEVICE_MODE) {
                holder.chooseOrExpanImg.setVisibility(View.VISIBLE);
            } else {
                holder.chooseOrExpanImg.setVisibility(View.GONE);
            }
            // Channel text colour follows the parent device's online flag, so a channel row needs
            // a parent with device info.
            if (node.getParent().getDeviceInfo().getIfOnLine().equals("1")) {
                holder.deviceName.setTextColor(Color.parseColor("#eeeeee"));
            } else {
                holder.deviceName.setTextColor(Color.parseColor("#666666"));
            }

            // Channel names count from 1, hence mode + 1. Example: mode 0 is shown as the first
            // channel name.
            holder.deviceName.setText(node.getDeviceInfo().getChannelOrderName(node.getMode() + 1));
            equpInfo.getEquoModleStr();
            if ("1".equals(equpInfo.getIfOnLine())) {
                holder.deviceStatus.setVisibility(View.GONE);
            } else {
                holder.deviceStatus.setVisibility(View.GONE);
            }

            // Channels are always chosen directly, so the row tap toggles them through
            // chooseAction.
            holder.chooseOrExpanImg.setTag(CHOOSE_TYPE);
            if (isChoose(node.getId())) {
                holder.chooseOrExpanImg.setImageResource(R.drawable.icon_check_press_3x);
            } else {
                holder.chooseOrExpanImg.setImageResource(R.drawable.icon_check_nor_3x);
            }

            // 视图只有通道
            if ((startType == 1 && node.getMode() == -1)
                    || startType == 2) {
                convertView.setVisibility(View.GONE);
            }

            holder.line_device.setVisibility(View.VISIBLE);
            // Unlike device rows, channel margins are set outright on each bind: level*30 when
            // expanded or ungrouped, and level*60 otherwise. Example at level 2: 60 or 120.
            if (node.isExpand() || node.getGroupPosition() == -1) {//动态修改子类距离左边的距离
                convertView.setPadding(node.getLevel() * 30, 0, 0, 0);

                ViewGroup.MarginLayoutParams lpl = (ViewGroup.MarginLayoutParams) holder.deviceRl.getLayoutParams();
                lpl.leftMargin = node.getLevel() * 30;
                holder.deviceRl.setLayoutParams(lpl);

                ViewGroup.MarginLayoutParams lpl1 = (ViewGroup.MarginLayoutParams) holder.line_device.getLayoutParams();
                lpl1.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.padding_left);
                holder.line_device.setLayoutParams(lpl1);
            } else {//设备和分组距离左边距离相等
                convertView.setPadding(0, 0, 0, 0);

                ViewGroup.MarginLayoutParams lpl = (ViewGroup.MarginLayoutParams) holder.deviceRl.getLayoutParams();
                lpl.leftMargin = node.getLevel() * 30 * 2;
                holder.deviceRl.setLayoutParams(lpl);

                ViewGroup.MarginLayoutParams lpl1 = (ViewGroup.MarginLayoutParams) holder.line_device.getLayoutParams();
                lpl1.leftMargin = 0;
                holder.line_device.setLayoutParams(lpl1);
            }

            String path = Environment.getExternalStorageDirectory() + "/p2p/demoimg/";
            File dir = FileUtil.getDir(path);
            // Channel snapshots always append the mode, matching the non-IPC rule in the snapshot
            // viewer. Only deviceImg gets the position tag here.
            File file = new File(dir, equpInfo.getEqupId() + mode + ".jpeg");
            if (file != null && file.exists()) {
                holder.deviceImg.setTag(position);
                Glide.with(mContext)
                        .load(Uri.fromFile(file).toString())
                        .into(holder.deviceImg);
            } else {
                holder.deviceImg.setImageResource(R.drawable.icon_channel_3x);
            }
            holder.isVip.setVisibility(View.GONE);
        }
        // Applied after the per-type code so that type 4 never shows the group check box, whatever
        // the row type set.
        if (deviceType == 4) {
            holder.groupChooseImg.setVisibility(View.GONE);
        }
        // Manager mode overrides the choices above. The group check box is hidden, and
        // nvrChooseImg is shown only on device rows, where it serves as the details button. The
        // row at invisiblePosition is drawn invisible but keeps its space.
        if (startMode == DEVICE_MANAGER_MODE) {
            holder.groupChooseImg.setVisibility(View.INVISIBLE);
            if (type == 1) {
                holder.nvrChooseImg.setVisibility(View.VISIBLE);
            } else {
                holder.nvrChooseImg.setVisibility(View.GONE);
            }
            if (invisiblePosition == position) {
                convertView.setVisibility(View.INVISIBLE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Holds the views of one inflated row, so rebinding does not have to look them up again.
     */
    private class ViewHolder {
        View line;  //没有子节点的item如果不divider当前和下一个item区分开则按这个区分开
        View line_device;
        View line_top;   //一级分组第一个item上面分割线
        View line_center;  //一级分组最后一个item下面velovity>=8距离，加分割线velovity<=7使用一级分组底部加一张透明图片
        /**
         * Looked up at inflation but not otherwise changed by this adapter.
         */
        View line_center_child;

        ImageView imageview_icon;

        RelativeLayout groupLayout;
        LinearLayout groupLayout_line;
        TextView groupName;
        TextView deviceType;
        TextView groupNum;
        TextView groupNumEdit;
        ImageView groupChooseImg;
        ImageView del;
        ImageView edit;
        RelativeLayout deviceLayout;
        RelativeLayout deviceRl;
        CircleImageView deviceImg;
        TextView deviceName;
        TextView deviceStatus;
        ImageView chooseOrExpanImg;
        ImageView nvrChooseImg;
        ImageView isVip;
    }


    /**
     * Callbacks from the selection logic. chooseStatusChanged gets the chosen count after an add
     * or remove. isSN switches type 3 and the group walk to a cap of 16. isPlaying is asked before
     * a node is added.
     */
    public interface ChooseStatusChangedListener {
        void chooseStatusChanged(int num);

        boolean isSN();

        boolean isPlaying(ChooseItem item);
    }

    /**
     * Receives group rows' delete and edit taps, as a CateItem built from the row's cate id and
     * name.
     */
    public interface EditGroupListener {
        void delGroup(CateItem cateItem);

        void editGroup(CateItem cateItem);
    }
}

/*
 * Abstract list adapter that shows a tree of Node objects as a flat list. mAllNodes holds the
 * whole sorted tree built by TreeHelper, and mVisibleNodes holds the rows picked from it for
 * display, which getCount and getView read. Tapping a row toggles its expansion, then passes the
 * node to an optional listener. Drag reordering takes three kinds of call: sortData for each swap
 * during a drag, then either completeSort to store the final order through GroupManager or
 * sortReSort to restore the list saved at the first swap. setData rebuilds the nodes and posts the
 * list replacement to the main looper.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.annotation.Node;
import com.xc.hdscreen.annotation.TreeHelper;
import com.xc.hdscreen.manage.GroupManager;
import com.xc.hdscreen.utils.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Abstract TreeAdapter example
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter
{

    protected Context mContext;
    protected List<Node> mAllNodes;
    protected List<Node> mVisibleNodes;
    protected LayoutInflater mInflater;
    protected ListView mTree;
    protected OnChildrenItemClickListener mListener;//点击侦听接口
    /**
     * Depth passed to TreeHelper when building nodes, kept so that setData rebuilds with the same
     * level.
     */
    private int defaultExpandLevel = 0;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Position of the first accepted swap in the current drag, or -1 when no drag is recorded; -1
     * here makes sortData save mVisibleNodes into mVisibleNodesBackup.
     */
    private int firstOld = -1;//填充排序的三个tag
    private int firstNew = -1;
    protected List<Node> mVisibleNodesBackup = new CopyOnWriteArrayList<Node>();//防止在拖拽的时候去修改adapter的mnode线程不安全异常
    /**
     * Positions of the most recent swap, overwritten on every accepted sortData call; completeSort
     * reads the nodes at these positions.
     */
    private int completeOld = -1;
    private int completeNew = -1;
    /**
     * Bound to the main looper so that setData replaces the lists and notifies on the UI thread.
     */
    private Handler handler;

    public TreeListViewAdapter(ListView treeView, Context context,
                               List<T> datas, int defaultExpandLevel) throws IllegalAccessException
    {
        this.defaultExpandLevel = defaultExpandLevel;
        this.mTree = treeView;
        this.mContext = context;
        // 将得到的结点转换为可显示的结点
        this.mAllNodes = TreeHelper.getSortedNodes(datas, defaultExpandLevel);
        this.mVisibleNodes = TreeHelper.filterVisibleNode(mAllNodes);
        handler = new Handler(mContext.getMainLooper());
        mInflater = LayoutInflater.from(mContext);
        // 设置节点点击时，可以展开以及关闭；并且将ItemClick事件继续往外公布
        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                // The listener then reads mVisibleNodes after the toggle has rebuilt it.
                expandOrCollapse(position);

                if (mListener != null)
                {
                    mListener.onClick(mVisibleNodes.get(position), position);
                }
            }

        });
    }

    /**
     * 点击时间侦听接口
     */
    public interface OnChildrenItemClickListener
    {
        void onClick(Node node, int position);
    }

    /**
     * 设置节点点击的侦听
     *
     * @param mListener
     */
    public void setOnChildrenItemClickListener(OnChildrenItemClickListener mListener)
    {
        this.mListener = mListener;
    }

    /**
     * 回填三个tag
     * 根据两个点击事件的结果，判断拖动范围，并且更改数据的顺序
     * @param oldPosition
     * @param newPosition
     * @return
     */
    public boolean sortData(int oldPosition, int newPosition)
    {
        // Rejects a move onto itself and any negative position.
        if(oldPosition == newPosition || oldPosition < 0 || newPosition <0)
        {
            return false;
        }
        // Both positions must be inside the visible list, otherwise the method falls through to
        // false without touching the tags.
        if (mVisibleNodes.size()> oldPosition && mVisibleNodes.size()>newPosition)
        {
            Node old = mVisibleNodes.get(oldPosition);
            Node newD = mVisibleNodes.get(newPosition);
            LogUtil.debugLog("sortData adapter oldPosition = %d , newPosition = %d" ,oldPosition,newPosition);
            LogUtil.debugLog("sortData adapter old = %s",old.toString());
            LogUtil.debugLog("sortData adapter new = %s",newD.toString());
            //固定分组（cateId为0、1、-1且无设备ID）不参与排序
            int pid = old.getpId();
            if((old.getDeviceInfo() != null) && (("0".equals(old.getDeviceInfo().getCateId())
                    || "1".equals(old.getDeviceInfo().getCateId())
                    || "-1".equals(old.getDeviceInfo().getCateId())) && TextUtils.isEmpty(old.getDeviceInfo().getEqupId())))
            {
                return false;
            }else if((newD.getDeviceInfo() != null) && (("0".equals(newD.getDeviceInfo().getCateId())
                    || "1".equals(newD.getDeviceInfo().getCateId())
                    || "-1".equals(newD.getDeviceInfo().getCateId())) && TextUtils.isEmpty(newD.getDeviceInfo().getEqupId())) )
            {

                return false;
            }else if(pid != newD.getpId() || old.getType() != newD.getType()){//不在同一分组设备内
                Toast.makeText(mContext,R.string.suport_no_sort_location,Toast.LENGTH_SHORT).show();
                firstOld = -1;
                firstNew = -1;
                completeOld = -1;
                completeNew = -1;
                notifyDataSetChanged();//回位
                return false;//处理不在同一个分组内部排序
            }else if(firstOld == -1){//第一个交互产生之前
                firstOld = oldPosition;
                mVisibleNodesBackup.clear();
                mVisibleNodesBackup.addAll(mVisibleNodes);
            }
            if (firstNew == -1){
                firstNew = newPosition;
            }
            completeOld = oldPosition;
            completeNew = newPosition;
            //拖动按钮的对象
            int groupChoose = old.getGroupPosition();
            int id = old.getId();
            old.setGroupPosition(newD.getGroupPosition());
            old.setId(newD.getId());
            old.setpId(newD.getpId());
            //拖动释放所在的对象
            newD.setGroupPosition(groupChoose);
            newD.setId(id);
            newD.setpId(pid);
            //adapter中重新交换
            mVisibleNodes.set(oldPosition,newD);
            mVisibleNodes.set(newPosition,old);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * 拖动结束之后，回调，根据之前记录的第一组排好的数位置和最后一组拖动完成排容忍位置，来确定变化影响的数据库数据和手动列表中呈现的数据
     * @return 是否进行了更新数据库
     */
    public boolean completeSort()
    {
        // Persists only if sortData recorded at least one accepted swap.
        if(firstOld != -1 && firstNew != -1)
        {
            // The last swap ended on the starting row; for example, dragging 2 to 3 and back 3 to
            // 2 gives firstOld 2 and completeNew 2, so the swaps cancel out and nothing is stored.
            if (firstOld == completeNew)
            {
                firstOld = -1;
                firstNew = -1;
                completeOld = -1;
                completeNew = -1;
                return false;
            }
            // After the last swap, the dragged node sits at completeNew and the node it displaced
            // sits at completeOld.
            Node old = mVisibleNodes.get(completeNew);//记录被拖动的位置，根据第一次拖动的原始是位置
            Node newD = mVisibleNodes.get(completeOld);
            firstOld = -1;
            firstNew = -1;
            completeOld = -1;
            completeNew = -1;
            // Type 0 rows store the displaced node's group order number under the dragged node's
            // cateId.
            if (old.getType() == 0) {
                GroupManager.getInstance().updateGroupOrder(newD.getDeviceInfo().getGroupOrderNum(),old.getDeviceInfo().getCateId());
                return true;
            }
            // Type 1 rows store the displaced node's order_num for the dragged device inside its
            // cateId.
            if (old.getType() == 1){
                GroupManager.getInstance().updateDeviceOrder(old.getDeviceInfo().getEqupId(),old.getDeviceInfo().getCateId(),newD.getDeviceInfo().getOrder_num());
                return true;
            }
            // Type 2 rows use mode + 1 as the channel number, for both the key and the displaced
            // node's channel order; other types fall through to false.
            if (old.getType() == 2){
                GroupManager.getInstance().updateDeviceChannelOrder(old.getDeviceInfo().getEqupId(),String.valueOf(old.getMode()+1),newD.getDeviceInfo().getChannelOrderNum(newD.getMode()+1));
                return true;
            }
        }
        else
        {
            firstOld = -1;
            firstNew = -1;
            completeOld = -1;
            completeNew = -1;
        }
        return false;
    }

    /**
     * 通知界面刷新，取消原来手动拖动的调整
     * 并重置排序算法的tag
     */
    public void sortReSort()
    {
        // Cancels a drag: clears the tags and restores the order saved in mVisibleNodesBackup,
        // once; with no drag since the last data there is nothing saved to restore.
        firstOld = -1;
        firstNew = -1;
        completeOld = -1;
        completeNew = -1;
        if(mVisibleNodesBackup != null && !mVisibleNodesBackup.isEmpty())
        {
            mVisibleNodes.clear();
            mVisibleNodes.addAll(mVisibleNodesBackup);
            mVisibleNodesBackup.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * 设置节点数据
     * @param datas
     */
    public void setData(List<T> datas){

        // Locks on the caller's list while it is read, so other code that synchronizes on the same
        // list cannot change it during the build.
        synchronized (datas){
            try {
                final List<Node> allNodes = TreeHelper.getSortedNodes(datas, defaultExpandLevel);
                // Keeps the expand state: a new node matching a currently visible node by id, pId
                // and label takes its isExpand; nodes not visible now keep the default from
                // defaultExpandLevel.
                for(Node n:allNodes){
                    for(Node nv:mVisibleNodes){
                        if(n.getId() == nv.getId() && n.getpId() == nv.getpId() && n.getLabel().equals(nv.getLabel()))
                            n.setIsExpand(nv.isExpand());
                    }
                }
                final List<Node> visibleNodes = TreeHelper.filterVisibleNode(allNodes);
                // The fields are replaced on the main thread, and the backup is cleared so a later
                // sortReSort cannot restore rows from the old data.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAllNodes = allNodes;
                        mVisibleNodes = visibleNodes;
                        mVisibleNodesBackup.clear();
                        notifyDataSetChanged();
                    }
                });
            } catch (IllegalAccessException e) {
                // If TreeHelper fails, the adapter keeps its current lists.
                e.printStackTrace();
            }
        }
    }

    /**
     * 切换指定位置节点的展开状态
     * @param position
     */
    public void expandOrCollapse(int position)
    {
        // The position indexes the visible list; leaf nodes are ignored, and after a toggle the
        // visible rows are rebuilt from mAllNodes.
        Node n = mVisibleNodes.get(position);
        if (n != null)
        {
            if (!n.isLeaf())
            {
                n.setIsExpand(!n.isExpand());
                mVisibleNodes = TreeHelper.filterVisibleNode(mAllNodes);
                notifyDataSetChanged(); // 刷新视图
            }
        }
    }

    /**
     * 设置通道父节点展开状态
     * @param postion 通道ID
     * @param show 是否显示
     */
    public void expandOrCollapseTrue(int postion ,boolean show){
        // The argument is matched against node ids, not list positions; the scan covers all nodes,
        // so the last match wins.
        Node n = null;
        for(Node node:mAllNodes){
            if(node.getId() == postion)
                n = node;
        }
        if (n != null)
        {
            if (!n.isLeaf())
            {
                n.setIsExpand(show);
                mVisibleNodes = TreeHelper.filterVisibleNode(mAllNodes);
                notifyDataSetChanged(); // 刷新视图
            }
        }
    }

    @Override
    public int getCount()
    {
        return mVisibleNodes.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mVisibleNodes.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Resolves the visible node for the row and hands it to the subclass to draw.
        Node n = mVisibleNodes.get(position);
        return getView(n,position, convertView, parent);
    }

    /**
     * 将对应的Node对象展示在界面
     * @param n  当前的node对象
     * @param position 对应的position
     * @param convertView
     * @param parent
     * @return
     */
    public abstract View getView(Node n,int position, View convertView, ViewGroup parent);
}

/*
 * Shows the people a shared device is bound to as a grid, with a QR code built from the device's
 * id and local login, and lets the user pick members to remove. Each onResume asks
 * DeviceControllerManager for the member list and redraws the QR code. The replies come back as
 * broadcasts to action(), which rebuilds the grid adapter. A removal sends the picked ids through
 * bindSharedDevice; its reply starts a fresh list request, so the grid follows the server's list.
 * Selection state lives in the static isCanChoose flag and the static
 * MemberGridAdapter.selectList, which the title buttons, the delete button and the replies all
 * reset.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.MemberBean;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.ui.adapter.MemberGridAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.DensityUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.utils.qr.QRUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceUseMemberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Public and static, so any class can read it without a reference to this activity. It is true
     * only while the user is picking members to remove, and every resume, delete or cancel sets it
     * back to false.
     */
    public static boolean isCanChoose = false;
    private TitleView memberTitle;
    private GridView memberGv;
    private MemberGridAdapter adapter;
    private ImageView qrToShow;
    private ImageView qrBigShow;
    private Bitmap qrBitmap;
    private EqupInfo equpInfo;
    private TextView deleteBtn;
    private DeviceControllerManager manager;
    private RelativeLayout littleQr;
    private RelativeLayout bigerQr;
    private List<MemberBean> memberList;
    private List<MemberBean> myFriends;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_use_member);
        initView();
        manager = DeviceControllerManager.getInstance();
    }

    /**
     * Runs each time the screen comes back, not only the first time, so the grid and QR code are
     * refreshed after the user returns from elsewhere. The progress dialog shown here stays up
     * until action() gets the list reply or a 401 or 601 result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isCanChoose = false;
        // Without an "equpInfo" extra, no list is fetched and myFriends stays null. The title
        // click handlers read myFriends, so they depend on this branch having run.
        if (equpInfo != null) {
            myFriends = new ArrayList<>();
            showProgressDialog();
            manager.getBindDeviceUserList(equpInfo.getEqupId());
            setQrCode();
        }
    }

    private void initView() {
        // The device comes only from the launching intent. It is read once, so a new intent
        // delivered to a running instance does not change which device is shown.
        equpInfo = (EqupInfo) getIntent().getSerializableExtra("equpInfo");
        memberTitle = (TitleView) findViewById(R.id.member_title);
        memberTitle.setTitle(R.string.device_member);
        memberTitle.setRightImg(R.drawable.icon_edit_right_3x);
        memberTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The edit icon enters selection mode only when there is at least one member. It empties
        // the shared selection first so picks from an earlier session are not carried over, then
        // redraws the grid so the adapter can show its pick state.
        memberTitle.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myFriends.size() != 0) {
                    MemberGridAdapter.selectList.clear();
                    isCanChoose = true;
                    adapter.notifyDataSetChanged();
                    memberTitle.setTitleRightText(R.string.cancel);
                    deleteBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        // Cancel leaves selection mode with the same member-count guard, clears any picks and
        // hides the delete button again.
        memberTitle.setRightTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myFriends.size() != 0) {
                    MemberGridAdapter.selectList.clear();
                    isCanChoose = false;
                    adapter.notifyDataSetChanged();
                    memberTitle.setRightImg(R.drawable.icon_edit_right_3x);
                    deleteBtn.setVisibility(View.GONE);
                }
            }
        });
        memberGv = (GridView) findViewById(R.id.member_gv);
        qrToShow = (ImageView) findViewById(R.id.qr_to_show);
        qrBigShow = (ImageView) findViewById(R.id.qr_big_show);
        littleQr = (RelativeLayout) findViewById(R.id.little_qr);
        bigerQr = (RelativeLayout) findViewById(R.id.biger_qr);
        // The column count is the screen width in dp divided by 95, rounded down. For example,
        // 1080 px at density 3 gives 360 dp, and 360 / 95 = 3.78, so 3 columns.
        int colnum = (int) (DensityUtils.px2dp(this, getResources().getDisplayMetrics().widthPixels) / 95f);
        memberGv.setNumColumns(colnum);
        deleteBtn = (TextView) findViewById(R.id.delete_btn);
        deleteBtn.setOnClickListener(this);
    }

    private void setQrCode() {
        // Posting to the view defers the work until after layout, so getMeasuredWidth() returns
        // the real size instead of 0.
        qrBigShow.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // QR content: device id;local user;local password
                    String qrInfo = equpInfo.getEqupId() + ";" + equpInfo.getLocalUser() + ";" + equpInfo.getLocalPwd();
                    LogUtil.e("qrInfoqrInfoqrInfo", equpInfo.getEqupId());
                    // One bitmap is shared by the large and the small QR view. The action() reply
                    // chooses which of their containers is visible.
                    qrBitmap = QRUtils.encodeAsBitmap(qrInfo, DensityUtils.dp2px(DeviceUseMemberActivity.this, qrBigShow.getMeasuredWidth()));
                    qrBigShow.setImageBitmap(qrBitmap);
                    qrToShow.setImageBitmap(qrBitmap);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_btn:
                // Does nothing unless at least one member is picked. Selection mode ends and the
                // grid is redrawn before the request goes out.
                if (MemberGridAdapter.selectList != null && MemberGridAdapter.selectList.size() > 0) {
                    showProgressDialog();
                    isCanChoose = false;
                    adapter.notifyDataSetChanged();
                    // selected user ids joined with '#'
                    StringBuffer userIds = new StringBuffer();
                    for (int i = 0; i < MemberGridAdapter.selectList.size(); i++) {
                        if (i != MemberGridAdapter.selectList.size() - 1) {
                            userIds.append(MemberGridAdapter.selectList.get(i)).append("#");
                        } else {
                            userIds.append(MemberGridAdapter.selectList.get(i));
                        }
                    }
                    LogUtil.e("userIds.toString()userIds.toString()", userIds.toString());
                    // The reply arrives as the cancel-bind broadcast. The progress dialog shown
                    // above stays up until the follow-up list reply or an error result dismisses
                    // it.
                    manager.bindSharedDevice(equpInfo.getEqupId(), userIds.toString());
                    // The selection is cleared only after the id string is built, because the loop
                    // reads it.
                    MemberGridAdapter.selectList.clear();
                    deleteBtn.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.share");
        actions.add("com.longse.freeip.getbinddeviceuserlistaction");
        actions.add("com.longse.freeip.canclebinddevicebyuseraction");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        LogUtil.e("DeviceUseMemberActivity   action", action);
        // A reply without a result key gets -1 and falls into the default branch, which ignores
        // it.
        int resultKey = intent.getIntExtra("com.longse.freeipresultKey", -1);
        switch (resultKey) {
            // Code 200: the share action changes nothing here. The list action rebuilds the grid.
            // The cancel-bind action starts a new list request, so the grid shows the list after
            // removal.
            case 200:
                if (action.equals("com.longse.freeip.share")) {
                    //对设备共享
                } else if (action.equals("com.longse.freeip.getbinddeviceuserlistaction")) {
                    dismissProgressDialog();
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        // If the reply has no bundle, memberList keeps the list from the previous
                        // reply. The grid is then rebuilt from that older data.
                        memberList = (ArrayList<MemberBean>) bundle.getSerializable("responseDatakey");
                    }
                    myFriends.clear();
                    // With members, the small QR shows beside the grid and a new adapter wraps
                    // myFriends. With none, only the large QR is visible.
                    if (memberList != null && memberList.size() != 0) {
                        for (int i = 0; i < memberList.size(); i++) {
                            myFriends.add(memberList.get(i));
                        }

                        if (myFriends != null && myFriends.size() > 0) {
                            bigerQr.setVisibility(View.INVISIBLE);
                            littleQr.setVisibility(View.VISIBLE);
                        } else {
                            bigerQr.setVisibility(View.VISIBLE);
                            littleQr.setVisibility(View.INVISIBLE);
                        }
                        adapter = new MemberGridAdapter(this, myFriends);
                        memberGv.setAdapter(adapter);
                    } else {
                        bigerQr.setVisibility(View.VISIBLE);
                        littleQr.setVisibility(View.INVISIBLE);
                        // The adapter is replaced only when one already exists, so removing the
                        // last member empties the grid. On a first load with no members, the grid
                        // is left without an adapter.
                        if (adapter != null) {
                            adapter = new MemberGridAdapter(this, myFriends);
                            memberGv.setAdapter(adapter);
                        }
                    }

                } else if (action.equals("com.longse.freeip.canclebinddevicebyuseraction")) {
                    //取消对用户
                    manager.getBindDeviceUserList(equpInfo.getEqupId());
                }
                break;
            case 401:
                if (action.equals("com.longse.freeip.share")) {
                    dismissProgressDialog();
                } else if (action.equals("com.longse.freeip.getbinddeviceuserlistaction")) {
                    dismissProgressDialog();
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        // The failure payload is turned into text with String.valueOf, whatever
                        // its type, and shown as a toast.
                        String fialureMsg = String.valueOf(bundle.getSerializable("responseDatakey"));
                        ToastUtils.ToastMessage(this, fialureMsg);
                    }
                } else if (action.equals("com.longse.freeip.canclebinddevicebyuseraction")) {
                    dismissProgressDialog();
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        String fialureMsg = String.valueOf(bundle.getSerializable("responseDatakey"));
                        ToastUtils.ToastMessage(this, fialureMsg);
                    }
                }
                break;
            // Handled the same way for every action: the dialog closes and a fixed string resource
            // is shown.
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
                break;
            default:
                break;
        }
    }
}

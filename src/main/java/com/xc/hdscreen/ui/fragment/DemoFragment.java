/*
 * Shows the demo device list in a grid. onCreateView shows a progress dialog and requests the data
 * through TestDeviceControllerManager. The reply comes back as the action named in getActions and
 * is handled in action, which switches on the result-code extra. Code 200 with a bundle installs a
 * new adapter over the deserialized list; 601 shows an error toast. Pull-to-refresh clears the
 * list and sends the request again, and both handled codes stop the refresh spinner.
 */
package com.xc.hdscreen.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseFragment;
import com.xc.hdscreen.bean.DemoInfo;
import com.xc.hdscreen.manage.TestDeviceControllerManager;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.adapter.DemoAdapter;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class DemoFragment extends BaseFragment {
    private TitleView demoTitle;
    private TestDeviceControllerManager testDeviceControllerManager;
    private GridView demoDevice;
    private List<DemoInfo> demoInfos;
    private DemoAdapter demoAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout params are not applied to the root
        // view.
        View inflate = inflater.inflate(R.layout.fragment_demo_layout, null);

        // The manager must be set before loadDemo uses it.
        testDeviceControllerManager = TestDeviceControllerManager.getInstance();

        initView(inflate);

        // The progress dialog stays up until a 200 response with a non-null bundle, or a
        // 601 response.
        showProgressDialog();

        loadDemo();

        return inflate;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only sends the request; the result arrives later through action.
     */
    private void loadDemo() {
        testDeviceControllerManager.actionGetDemoDeviceParams();
    }

    private void initView(View inflate) {

        demoTitle = (TitleView) inflate.findViewById(R.id.demo_title);
        demoDevice = (GridView) inflate.findViewById(R.id.demodevice);

        // Starts with an empty list so a refresh can clear it before the first response arrives.
        demoInfos = new ArrayList<>();

        demoTitle.setTitle(R.string.demo);
        demoTitle.setTitleLeftDrawable(R.drawable.icon_index_menu_3x);
        demoTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens only when hosted by MainActivity and in portrait; in landscape a
                // toast is shown instead.
                Activity ac = getActivity();
                if (ac != null && ac instanceof MainActivity) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        Toast.makeText(ac, R.string.switch_portrait, Toast.LENGTH_SHORT).show();
                    } else {
                        MainActivity mainAc = (MainActivity) ac;

                        mainAc.openMenu();
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) inflate.findViewById(R.id.grid_swipe_refresh);

        // The spinner's end offset is 24dp converted to pixels for this display.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics()));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list the current adapter holds, then asks again; on success the grid
                // gets a new adapter.
                demoInfos.clear();
                loadDemo();
            }
        });
    }

    @Override
    public List<String> getActions() {
        // The single action name this fragment handles in action.
        List<String> actions = new ArrayList<>();
        actions.add("com.longse.freeip.getdemodeviceparams");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);

        LogUtil.e("DemoActivity   action", action);
        LogUtil.e("DemoActivity", String.valueOf(intent.getIntExtra("com.longse.freeipresultKey", -1)));
        // A missing extra yields -1, and any code other than 200 or 601 is ignored, leaving the
        // dialog and spinner as they are.
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                if (action.equals("com.longse.freeip.getdemodeviceparams")) {
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if (bundle != null) {
                        LogUtil.e("devicebundle0 groupList", String.valueOf(bundle.getSerializable("responseDatakey")));
                        // The old list is cleared and then replaced by the deserialized one. A
                        // null result is replaced by an empty list.
                        demoInfos.clear();
                        demoInfos = (List<DemoInfo>) bundle.getSerializable("responseDatakey");
                        if (demoInfos == null) {
                            demoInfos = new ArrayList<>();
                        }
                        // A new adapter is built for each response instead of notifying the old
                        // one.
                        demoAdapter = new DemoAdapter(getActivity(), demoInfos);
                        demoDevice.setAdapter(demoAdapter);
                        dismissProgressDialog();
                    }
                    // The spinner stops on a 200 response even when the bundle is missing, but the
                    // dialog then stays up.
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
            case 601:
                if (action.equals("com.longse.freeip.getdemodeviceparams")) {
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(getActivity(), getString(R.string.intent_or_web));
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        }
    }
}

/*
 * Shows nearby Wi-Fi networks and lets the user pick one, then passes its SSID, its security label
 * and startMode to InputWifiPwdActivity. startMode comes from the launching intent and decides the
 * filter: mode 1 lists only networks whose SSID starts with HSIPC or HSNVR, any other mode lists
 * only the rest. The data list is shared with WifiChooseAdapter and is refilled in place from scan
 * results in onResume and action, and emptied on refresh. Scans start in onResume, when a
 * Wi-Fi-enabled broadcast arrives and on pull-to-refresh, and their results come back through
 * action. The network the phone is connected to is selected first.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.adapter.WifiChooseAdapter;
import com.xc.hdscreen.ui.views.DynamicListView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AddDeviceByNetActivity extends BaseActivity implements DynamicListView.DynamicListViewListener {

    private DynamicListView mListView;
    private WifiChooseAdapter adapter;
    private WifiManager mWifiManager;
    /**
     * The adapter holds this same list, so it is always cleared and refilled rather than replaced,
     * followed by notifyDataSetChanged.
     */
    private List<ScanResult> data = new ArrayList<ScanResult>();
    private TextView currentSel;
    private ImageView wifiStrong;
    private int startMode = -1;  // 启动模式：-1 未设置，1 为配网模式（设备热点），2 为填写wifi密码模式

    /**
     * Set to "WPA-PSK", "WPA2-PSK", "WEP" or "OPEN". It stays "" when the connected network
     * matches no saved configuration and no row has been tapped.
     */
    private String currWifiType = ""; //当前连接的wifi类型

    public final static int CONNECT_WIFI_PHONE_MODE = 2;
    public final static int CONNECT_DEVICE_WIFI_MODE = 1;


    /**
     * Type: int
     */
    static final int SECURITY_NONE = 0;
    /**
     * Type: int
     */
    static final int SECURITY_WEP = 1;
    /**
     * Type: int
     */
    static final int SECURITY_PSK = 2;
    /**
     * Type: int
     */
    static final int SECURITY_EAP = 3;

    public static void startConnActivity( Context ctx, int startMode ) {

        Intent intent = new Intent( ctx, AddDeviceByNetActivity.class );
        intent.putExtra( "startMode", startMode );
        ctx.startActivity( intent );

    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Has to run before the adapter is built, because the adapter is given startMode.
        getIntentData();
        setContentView( R.layout.activity_add_device_by_net );

        TitleView title = (TitleView) findViewById( R.id.title );
        title.setTitle( R.string.wifi_select );
        title.setLeftButtonOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                finish();
            }
        } );
        title.setRightTextVisibility( View.VISIBLE );
        title.setTitleRightText( R.string.next_step );

        title.setRightTextOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The SSID and security label are read when the button is clicked, so they reflect
                // the connected network or, if a row was tapped, the last tapped one.
                InputWifiPwdActivity.startInputWifiAvtivity( AddDeviceByNetActivity.this, currentSel.getText().toString().trim(), currWifiType, startMode );
                AddDeviceByNetActivity.this.finish();
            }
        } );

        mListView = (DynamicListView) findViewById( R.id.device_list_view );
        mListView.setOnRefreshListener( this );
        currentSel = (TextView) findViewById( R.id.currentSelect );
        wifiStrong = (ImageView) findViewById( R.id.wifistrong );
        mWifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        adapter = new WifiChooseAdapter( this, data, startMode );
        mListView.setAdapter( adapter );

        WifiInfo info = mWifiManager.getConnectionInfo();
        if ( info != null ) {

            // getSSID returns the name inside double quotes, so the first and last characters are
            // cut off: "Home" in quotes becomes Home.
            currentSel.setText( info.getSSID().substring( 1, info.getSSID().length() - 1 ) );
            setStrongImg( wifiStrong, info.getRssi() );

            List<WifiConfiguration> wifiConfigList = mWifiManager.getConfiguredNetworks();// 获取当前wifi配置信息
            if ( wifiConfigList != null ) {
                for ( WifiConfiguration wifiConfiguration : wifiConfigList ) {
                    String configSSid = wifiConfiguration.SSID;
                    configSSid = configSSid.replace( "\"", "" );   //去除此字符串中的"号

                    String currentSSid = info.getSSID();
                    currentSSid = currentSSid.replace( "\"", "" );

                    // Both the unquoted SSID and the network id have to match, so a saved network
                    // that only shares the name is not taken.
                    if ( currentSSid.equals( configSSid ) && info.getNetworkId() == wifiConfiguration.networkId ) {
                        currWifiType = getSecurity( wifiConfiguration );
                        Log.e( "river", "当前网络安全性：" + currWifiType );
                    }

                }
            }


                mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick( AdapterView<?> adapterView, View view, int position, long l ) {
                        // 列表第 0 项为刷新头部
                        if ( position > 0 && data != null && position <= data.size() ) {

                            // The header shifts every row by one, so position 1 maps to data index
                            // 0.
                            ScanResult result = data.get( position - 1 );
                            setStrongImg( wifiStrong, result.level );
                            currentSel.setText( result.SSID );
                            currWifiType = isLock( result.capabilities );
                        }
                    }
                } );

        }

    }

    /**
     * Tests key management in a fixed order: WPA_PSK first, then WPA_EAP or IEEE8021X, then
     * whether WEP key slot 0 is set, otherwise OPEN. The first match wins.
     */
    static String getSecurity( WifiConfiguration config ) {
        if ( config.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.WPA_PSK ) ) {
            return "WPA-PSK";
        }
        if ( config.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.WPA_EAP ) ||
                config.allowedKeyManagement.get( WifiConfiguration.KeyMgmt.IEEE8021X ) ) {
            return "WPA2-PSK";
        }
        return ( config.wepKeys[ 0 ] != null ) ? "WEP" : "OPEN";
    }


    /**
     * Signal thresholds in dBm: above -55 is strong, above -85 is medium, anything lower is weak.
     * For example, -70 shows the medium icon.
     */
    private void setStrongImg( ImageView img, int level ) {
        if ( level > -55 )
            img.setImageResource( R.drawable.icon_wifi_power );
        else if ( level > -85 )
            img.setImageResource( R.drawable.icon_wifi_medium );
        else
            img.setImageResource( R.drawable.icon_wifi_weak );
    }

    private String isLock( String wifiType ) {
        String type = "OPEN";
        // WPA2 is tested before WPA because any "WPA2" string also contains "WPA". For example,
        // "[WPA2-PSK-CCMP][ESS]" yields WPA2-PSK.
        if ( wifiType.contains( "WPA2" ) )

            type = "WPA2-PSK";
        else if ( wifiType.contains( "WPA" ) )
            type = "WPA-PSK";
        else if ( wifiType.contains( "WEP" ) )
            type = "WEP";
        return type;
    }


    private void getIntentData() {
        // Falls back to the phone-Wi-Fi mode (2) when the launcher supplied no mode.
        startMode = getIntent().getIntExtra( "startMode", CONNECT_WIFI_PHONE_MODE );

    }

    @Override
    protected void onResume() {
        super.onResume();
        // With Wi-Fi off the list is emptied and a toast is shown. Nothing is scanned until the
        // state broadcast reports Wi-Fi enabled.
        if ( mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED ) {
            if ( data != null ) data.clear();
            if ( adapter != null ) adapter.notifyDataSetChanged();
            Toast.makeText( this, R.string.wifi_closed, Toast.LENGTH_SHORT ).show();
        } else if ( data != null ) {
            // An empty list means no results yet, so a scan is started and its rows arrive in
            // action. Otherwise the latest cached scan results are refiltered with the same rule
            // as action: a network is kept when its device-prefix test equals whether startMode is
            // device mode.
            if ( data.size() == 0 ) {
                showProgressDialog();
                mWifiManager.startScan();
            } else {
                data.clear();
                for ( ScanResult r : mWifiManager.getScanResults() ) {
                    boolean isDevice = r.SSID.startsWith( "HSIPC" ) || r.SSID.startsWith( "HSNVR" );
                    if ( isDevice == ( startMode == CONNECT_DEVICE_WIFI_MODE ) ) data.add( r );
                }
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public List<String> getActions() {
        List<String> actionsList = new ArrayList<String>();
        actionsList.add( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION );
        actionsList.add( WifiManager.WIFI_STATE_CHANGED_ACTION );
        return actionsList;
    }

    @Override
    public void action( String action, Intent intent, BroadcastReceiver broadcastReceiver ) {
        // Either broadcast ends a wait that showProgressDialog started, so the dialog is dismissed
        // before branching.
        dismissProgressDialog();
        LogUtil.debugLog( "WifiChooseActivity##action = %s", action );
        if ( WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals( action ) ) {
            List<ScanResult> results = mWifiManager.getScanResults();
            // A null or empty scan leaves the previous rows in place instead of blanking the list.
            if ( results != null && results.size() > 0 ) {
                data.clear();
                if ( startMode == CONNECT_DEVICE_WIFI_MODE )            ///如果是配网模式，就去获取以HSIPC或HSNVR开头的网络
                {
                    for ( int i = 0; i < results.size(); i++ ) {
                        if ( results.get( i ).SSID.startsWith( "HSIPC" ) || results.get( i ).SSID.startsWith( "HSNVR" ) )
                            data.add( results.get( i ) );
                    }
                } else {                                                  //如果普通模式，那么就去获取非以HSIPC或HSNVR开头的网络
                    for ( int i = 0; i < results.size(); i++ ) {
                        if ( !results.get( i ).SSID.startsWith( "HSIPC" ) && !results.get( i ).SSID.startsWith( "HSNVR" ) )
                            data.add( results.get( i ) );
                    }
                }
                adapter.notifyDataSetChanged();
            }
        } else if ( WifiManager.WIFI_STATE_CHANGED_ACTION.equals( action ) ) {
            // A missing extra defaults to DISABLING, which falls into the branch that clears the
            // list.
            int wifiState = intent.getIntExtra( WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING );
            if ( WifiManager.WIFI_STATE_ENABLED == wifiState ) {
                showProgressDialog();
                mWifiManager.startScan();
            } else {
                data.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onRefreshOrMore( DynamicListView dynamicListView, boolean refresh ) {
        // Refresh empties the list at once and starts a scan; the new rows come back through the
        // scan-results broadcast. A load-more request (refresh false) does nothing, and true is
        // returned either way.
        if ( refresh ) {
            showProgressDialog();
            mWifiManager.startScan();
            data.clear();
            adapter.notifyDataSetChanged();
        }
        return true;
    }


}

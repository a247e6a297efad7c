/*
 * Shows a device's cloud-storage service screen: the device arrives as an intent extra, its plan
 * list is requested through AccountManager, and the list is built when the matching reply reaches
 * action(). Tapping an item's pay control opens a plan picker with CNY or USD plans, chosen by
 * whether the default locale language is "zh". The picked plan is either claimed as a gift or paid
 * through the bottom pay window with WeChat or PayPal. The fields orderNumber, pfcId,
 * showCouldType and couldTypeBean carry the selection from picker to pay window to the
 * payment-result handlers, and each server reply updates the expiry text and VIP badge.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.CouldTypeBean;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.OrderItem;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.manage.AccountManager;
import com.xc.hdscreen.ui.adapter.OrderListAdapter;
import com.xc.hdscreen.ui.dialog.BottomPayPopWindow;
import com.xc.hdscreen.ui.dialog.ChooseDetailCouldTypePop;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;
import com.xc.hdscreen.utils.facebook.JPay;
import com.xc.hdscreen.utils.facebook.PayPalHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getActions() names the broadcast actions whose replies are handled in action(); every network
 * call here is answered that way rather than by a return value.
 */
public class ServiceActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG ="ServiceActivity" ;
    private TitleView serviceTitle;
    private ImageView deviceImg;
    private TextView deviceName;
    private LinearLayout deviceInfo;
    private TextView serviceTxt;
    private TextView expirationTime;
    private ImageView imgVip;
    private ListView listView;
    /**
     * Set only from the getordertypeaction reply and null until then; the adapter, and so every
     * pay click, exists only after it is filled.
     */
    private List<OrderItem> orderItems;
    private OrderListAdapter adapter;
    private EqupInfo equpInfo;
    /**
     * Default locale language code; "zh" selects the CNY plan lists and the WeChat-style adapter
     * flag, any other value selects USD.
     */
    private String language;
    private BottomPayPopWindow payPopupWindow;
    private UserInfo userInfo;
    private String moneyType;
    private PayPalHelper palHelper;
    private Context context;
    /**
     * Id of the plan last picked in the picker; the CNY and USD lookups match on it to find that
     * plan in whichever currency list the pay method needs.
     */
    private String pfcId;
    private CouldTypeBean couldTypeBean;
    /**
     * The exact list the open picker was built from, so the picker's index maps back to the right
     * bean.
     */
    private List<CouldTypeBean> showCouldType;
    private ChooseDetailCouldTypePop chooseDetailCouldTypePop;
    /**
     * Position of the order item whose pay control was tapped, reused by both currency lookups.
     */
    private int orderNumber;
    /**
     * Expiry value from the order-type reply; "0" hides the expiry text.
     */
    private String endTime;
    /**
     * Activation flag from the order-type reply; "0" together with a giftable plan sends the gift
     * claim instead of opening payment.
     */
    private String isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_service);
        Intent intent = getIntent();
        // Without an equpInfo extra the screen finishes; the else branch keeps the setup below
        // from running, because every later method reads equpInfo without a null check.
        if(intent != null && intent.hasExtra("equpInfo")){
            equpInfo = (EqupInfo) intent.getSerializableExtra("equpInfo");
        }
        if(equpInfo == null){
            finish();
        }else {
            // May be null; the PayPal path then sends nothing and leaves the pay window open.
            userInfo = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
            // initView must precede showContent, which writes into the found views; initData sets
            // language before the order-list request is sent, since its reply reads language;
            // initMenuDialog creates the pay window before any item can open it.
            initView();
            showContent();
            initData();
            initMenuDialog();
            lodaingOrderlist();
        }
    }

    private void initView() {
        serviceTitle = (TitleView) findViewById(R.id.service_title);
        serviceTitle.setTitle(R.string.service);
        serviceTitle.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});
        deviceImg = (ImageView) findViewById(R.id.device_img);
        deviceName = (TextView) findViewById(R.id.device_name);
        deviceInfo = (LinearLayout) findViewById(R.id.device_info);
        serviceTxt = (TextView) findViewById(R.id.service_txt);
        expirationTime = (TextView) findViewById(R.id.expiration_time);         //到期时间显示
        imgVip = (ImageView) findViewById(R.id.img_vip);                        //云存储VIP标识显示
        listView = (ListView) findViewById(R.id.order_list);
        // Underlines the whole existing text of serviceTxt, from index 0 to its length, marking it
        // as a link that onClick opens in the web activity.
        String str = String.valueOf(serviceTxt.getText());
        SpannableString content = new SpannableString(str);
        content.setSpan(new UnderlineSpan(), 0, str.length(), 0);
        serviceTxt.setText(content);
        serviceTxt.setOnClickListener(this);
    }

    private void initData() {
        palHelper = PayPalHelper.getInstance();
        // The PayPal service started here is stopped in onDestroy.
        palHelper.startPayPalService(this);
        language = Locale.getDefault().getLanguage();
    }

    /**
     * Picks the device image: model "IPC" with detail type "IPC_5" gets the fish image, any other
     * IPC the IPC image, any other non-null model the NVR image; a null model leaves the layout
     * default.
     */
    private void showContent() {
        String deviceType = equpInfo.getEquoModleStr();
        if(deviceType != null){
            if("IPC".equals(deviceType)){
                String des = equpInfo.getDeviceDetatilType();
                if("IPC_5".equals(des)){
                    deviceImg.setImageResource(R.drawable.fish_detail);
                }else{
                    deviceImg.setImageResource(R.drawable.ipc_detail);
                }
            }else {
                deviceImg.setImageResource(R.drawable.nvr_detail);
            }
        }
        String isVip = equpInfo.getUseCloudStorage();
        // The VIP badge shows only when the cloud-storage flag equals "1"; INVISIBLE rather than
        // GONE keeps its space in the layout.
        imgVip.setVisibility(isVip.equals("1")?View.VISIBLE:View.INVISIBLE);
    }

    private void lodaingOrderlist() {
        // The progress dialog stays up until action() receives a 601, 200 or 401 result for this
        // request.
        showProgressDialog();
        LogUtil.e(TAG, "lodaingOrderlist");
        AccountManager.getInstance().getOrderType(equpInfo.getEqupId());
    }
    @Override
    public void onClick(View v) {
        // Only service_txt registers this activity as its click listener; other ids fall to the
        // empty default.
        switch (v.getId()){
            case R.id.service_txt:
                Action.startWebActivity(this);
                break;
            default:
        }
    }
    /**
     * Must run after each new adapter is created, because the pay-click listener belongs to the
     * adapter instance and a fresh adapter has none.
     */
    private void initListener(){//列表项点击显示套餐选择
        if(adapter != null){
            adapter.setOnItemPayClickListener(new OrderListAdapter.OnItemPayClickListener(){
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onItemPayClick(View view,int position) {
                    orderNumber = position;
                    // The else-if test is the plain negation, so exactly one branch runs and
                    // chooseDetailCouldTypePop is always set before the listener line below.
                    if(language.equals("zh")){       //列表支付类型选择
                            chooseDetailCouldTypePop = new ChooseDetailCouldTypePop(context,orderItems.get(position).getCouldTypeCNYList());
                            chooseDetailCouldTypePop.showAtLocation(serviceTitle, Gravity.CENTER,0,0);
                            showCouldType = orderItems.get(position).getCouldTypeCNYList();
                    }else if(!language.equals("zh")){
                            chooseDetailCouldTypePop = new ChooseDetailCouldTypePop(context,orderItems.get(position).getCouldTypeUSDList());
                            chooseDetailCouldTypePop.showAtLocation(serviceTitle, Gravity.CENTER,0,0);
                            showCouldType = orderItems.get(position).getCouldTypeUSDList();
                    }
                    chooseDetailCouldTypePop.setChooseTypeListener(new ChooseDetailCouldTypePop.ChooseTypeListener() {//选择云存储套餐
                        @Override
                        public void isCouldTypeChoose(int chooseItem) {
                            LogUtil.e("CouldTypeChoose==",showCouldType.get(chooseItem).toString());
                            // Storing pfcId lets a later switch of pay method re-find the same
                            // plan in the other currency's list.
                            couldTypeBean = showCouldType.get(chooseItem);
                            pfcId = couldTypeBean.getPfcId();
                            chooseDetailCouldTypePop.dismiss();
                            // Example: isActive "0" and canBeGift "1" claim the plan as a gift for
                            // this device; isActive "1", or a plan with canBeGift "0", goes to the
                            // pay window instead.
                            if((isActive.equals("0"))&&(couldTypeBean.getCanBeGift().equals("1"))){
                                showProgressDialog();
                                AccountManager.getInstance().usingTheGiftForDeviceFromUs(couldTypeBean.getPfeId(),equpInfo.getEqupId());
                            }else{
                                if(payPopupWindow != null){
                                    // After showing the window, couldTypeBean is re-resolved from
                                    // the tapped item's list in the currency of the currently
                                    // selected pay method, matched by pfcId.
                                    payPopupWindow.showAtLocation((View) findViewById(R.id.activity_service), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
                                    if(payPopupWindow.isWeChatPay()){
                                        adapter.mIsZH = true;
                                        adapter.notifyDataSetChanged();
                                        couldTypeBean = getPayCNYCouldTypeBean();     //选择云存储的套餐
                                    }else {
                                        adapter.mIsZH = false;
                                        adapter.notifyDataSetChanged();
                                        couldTypeBean = getPayUSDCouldTypeBean();     //选择云存储的套餐
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }
    /**
     * Both pay-method listeners flip the adapter's currency flag, redraw the list and re-resolve
     * couldTypeBean, so the bean always matches the method shown when pay is pressed.
     */
    private void initMenuDialog() {       //选择微信支付还是Paypal
        payPopupWindow = new BottomPayPopWindow(this);
        payPopupWindow.setWechatListener(new BottomPayPopWindow.IChoosePayListener() {
            @Override
            public void isWeChatChoose() {
                adapter.mIsZH = true;
                adapter.notifyDataSetChanged();
                couldTypeBean = getPayCNYCouldTypeBean();     //选择云存储的套餐

            }

            @Override
            public void isPaypalChoose() {
                adapter.mIsZH = false;
                adapter.notifyDataSetChanged();
                couldTypeBean = getPayUSDCouldTypeBean();     //选择云存储的套餐

            }
        });
        payPopupWindow.setPayNowTextOnClickLicener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat sends an order request for the plan's pfeId; the prepared order comes
                // back as the wechatpayaction reply, which starts the WeChat payment.
                if(payPopupWindow.isWeChatPay()){
                    showProgressDialog();
                    LogUtil.e("couldTypeBean=WeChat=",couldTypeBean.toString());
                    AccountManager.getInstance().weChatPay(couldTypeBean.getPfeId(), equpInfo.getEqupId());
                    payPopupWindow.dismiss();
                }else{
                    // PayPal converts the plan's price string to BigDecimal with the currency
                    // fixed as "USD"; the outcome returns through onActivityResult.
                    moneyType = "USD";
                    LogUtil.e(TAG,""+userInfo);
                    if(userInfo != null){
                        LogUtil.e("couldTypeBean=PayPal=",couldTypeBean.toString());
                        palHelper.doPayPalPay(context,new BigDecimal(couldTypeBean.getPrice()), moneyType, userInfo.getUserId(), equpInfo.getEqupId());
                        payPopupWindow.dismiss();
                    }
                }
            }
        });
    }
//人民币套餐的支付（根据位置提取出来）
    private CouldTypeBean getPayCNYCouldTypeBean() {
        // Scans the tapped item's CNY list for the bean whose pfcId equals the picked one; with no
        // break the last match wins, and null comes back when none matches.
        CouldTypeBean couldCNYTypeBean = null;
        List<CouldTypeBean> couldTypeCNYList = orderItems.get(orderNumber).getCouldTypeCNYList();
        for (CouldTypeBean mCouldTypeBean:couldTypeCNYList) {
            if(mCouldTypeBean.getPfcId().equals(pfcId))
                couldCNYTypeBean = mCouldTypeBean;}
        return couldCNYTypeBean;
    }
//外币套餐的支付（根据位置提取出来）
    private CouldTypeBean getPayUSDCouldTypeBean() {
        // Same lookup over the USD list, but it stops at the first bean whose pfcId matches; null
        // when none does.
        CouldTypeBean couldUSDTypeBean = null;
        List<CouldTypeBean> couldTypeUSDList = orderItems.get(orderNumber).getCouldTypeUSDList();
        for (CouldTypeBean mCouldTypeBean:couldTypeUSDList) {
            if(mCouldTypeBean.getPfcId().equals(pfcId)){
                couldUSDTypeBean = mCouldTypeBean;
                break;}
        }
        return couldUSDTypeBean;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PayPalHelper reads the result and calls back exactly one of the handlers below.
        palHelper.confirmPayResult(this, requestCode, resultCode, data, new PayPalHelper.DoResult() {
            @Override
            public void confirmSuccess(String id) {     //支付成功
                LogUtil.e(TAG,"confirmSuccess" + "couldTypeBean==" + couldTypeBean.toString());
                // Sends the PayPal payment id with the chosen plan's pfeId and the device id for a
                // server check; the answer arrives as the checkPayPalOrder reply.
                AccountManager.getInstance().checkPaypalOrder(id,couldTypeBean.getPfeId(),equpInfo.getEqupId());
            }
            @Override
            public void confirmNetWorkError() {
                LogUtil.e(TAG,"网络异常");
                ToastUtils.ToastMessage(context,getString(R.string.system_error));
            }

            @Override
            public void customerCanceled() {
                LogUtil.e(TAG,"取消支付");
                ToastUtils.ToastMessage(context,getString(R.string.payment_cancle));
            }

            @Override
            public void confirmFuturePayment() {
                LogUtil.e(TAG,"确认未来支付");
            }

            @Override
            public void invalidPaymentConfiguration() {
                LogUtil.e(TAG,"无效的支付配置");
                ToastUtils.ToastMessage(context,getString(R.string.pay_failure));
            }
        });
    }

    @Override
    public List<String>getActions() {
        // Each string here must match an action tested in action(), or its reply is never handled.
        List<String> list = new ArrayList<String>();
        list.add("com.longse.freeip.wechatpayaction");
        list.add("com.longse.freeip.getordertypeaction");
        list.add("com.longse.freeip.checkwechatorder");
        list.add("com.longse.freeip.checkPayPalOrder");
        list.add("com.longse.freeip.actionTheGiftForDeviceFromUs");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // A missing key yields -1; that value, like any other than 601, 200 or 401, matches no
        // case and leaves the progress dialog showing.
        int resultKey = intent.getIntExtra("com.longse.freeipresultKey", -1);
        switch (resultKey) {
            // 601 gives the same system-error toast whatever the action was.
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this,getString(R.string.system_error));
                break;
            case 200:
                dismissProgressDialog();
                if ("com.longse.freeip.wechatpayaction".equals(action)) {
                    // The payload sits inside the bundle under the same key name as the bundle
                    // extra itself.
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        final String item = (String) bundle.getSerializable("responseDatakey");
                        LogUtil.e(TAG,"item"+item);
                        // The order string is handed to JPay; on success its "order_id" is parsed
                        // out for the server check, and a JSON failure leaves oId null while the
                        // check is still sent.
                        JPay.getIntance(this).toPay(item, new JPay.JPayListener() {
                            @Override
                            public void onPaySuccess() {//微信支付成功
                                showProgressDialog();
                                String oId = null;
                                try {
                                    JSONObject jsonObject = new JSONObject(item);
                                    oId = jsonObject.optString("order_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                LogUtil.e(TAG,"orderItem"+oId);
                                AccountManager.getInstance().checkWeChatOrder(oId,equpInfo.getEqupId());
                            }
                            @Override
                            public void onPayError(int error_code, String message) {//微信支付错误
                                ToastUtils.ToastMessage(context,message);
                            }
                            @Override
                            public void onPayCancel() {//取消微信支付
                                ToastUtils.ToastMessage(context,getString(R.string.payment_cancle));
                            }
                        });
                    }
                } else if("com.longse.freeip.getordertypeaction".equals(action)){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        // The reply bundle holds three values: the order list, the expiry under
                        // responseDatakey2 and the activation flag under responseDatakey3.
                        orderItems = (List<OrderItem>) bundle.getSerializable("responseDatakey");
                        endTime = (String)bundle.getSerializable("responseDatakey2");
                        isActive =(String)bundle.getSerializable("responseDatakey3");
                        LogUtil.e(TAG,"endTime"+endTime);
                        LogUtil.e("ServiceActivity","usdOrderItem"+orderItems);
                        if(orderItems != null){
                            // The adapter's currency flag follows the language, matching the plan
                            // lists the picker will show.
                            if(language.equals("zh")){
                                adapter = new OrderListAdapter(context,orderItems,true,isActive);
                                listView.setAdapter(adapter);
                            }else if(!language.equals("zh")){
                                adapter = new OrderListAdapter(context,orderItems,false,isActive);
                                listView.setAdapter(adapter);
                            }
                            // Re-attaches the pay-click listener to the adapter just created.
                            initListener();
                            if(endTime!=null){
                                // Example: endTime "0" hides the expiry line; any other value
                                // shows it, with the text formatted through FileUtil.timedate.
                                expirationTime.setVisibility(endTime.equals("0")?View.GONE:View.VISIBLE);
                                expirationTime.setText(String.format(getString(R.string.valid_date), FileUtil.timedate(endTime)));
                            }
                        }
                    }
                } else if("com.longse.freeip.checkwechatorder".equals(action)){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        // A confirmed WeChat order returns the new cloud flag and expiry, so the
                        // badge and date update without reloading the list.
                        String useCloud = (String) bundle.getSerializable("useCloud");
                        String timeEnd = (String) bundle.getSerializable("endTime");
                        expirationTime.setText(String.format(getString(R.string.valid_date), FileUtil.timedate(timeEnd)));
                        expirationTime.setVisibility(View.VISIBLE);
                        assert useCloud != null;
                        imgVip.setVisibility(useCloud.equals("1")?View.VISIBLE:View.INVISIBLE);
                        ToastUtils.ToastMessage(this,getString(R.string.pay_success));
                    }
                } else if("com.longse.freeip.checkPayPalOrder".equals(action)){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        String useCloud = (String) bundle.getSerializable("useCloud");
                        String timeEnd = (String) bundle.getSerializable("endTime");
                        expirationTime.setText(String.format(getString(R.string.valid_date), FileUtil.timedate(timeEnd)));
                        expirationTime.setVisibility(View.VISIBLE);
                        assert useCloud != null;
                        imgVip.setVisibility(useCloud.equals("1")?View.VISIBLE:View.INVISIBLE);
                        ToastUtils.ToastMessage(this,getString(R.string.pay_success));
                    }
                }else if("com.longse.freeip.actionTheGiftForDeviceFromUs".equals(action)){
                    // A successful gift claim shows the new expiry and badge, then requests the
                    // order types again so the list reflects the new activation state; no progress
                    // dialog is shown for that reload.
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        String useCloud = (String) bundle.getSerializable("useCloud");
                        String timeEnd = (String) bundle.getSerializable("endTime");
                        expirationTime.setText(String.format(getString(R.string.valid_date), FileUtil.timedate(timeEnd)));
                        assert useCloud != null;
                        imgVip.setVisibility(useCloud.equals("1")?View.VISIBLE:View.INVISIBLE);
                        ToastUtils.ToastMessage(this,getString(R.string.get_the_success));
                        AccountManager.getInstance().getOrderType(equpInfo.getEqupId());
                    }
                }
                break;
            case 401:
                dismissProgressDialog();
                // For these three actions the server message is shown when the bundle carries one,
                // otherwise the system-error text; nothing is shown when the bundle is missing.
                if ("com.longse.freeip.checkPayPalOrder".equals(action) || "com.longse.freeip.getordertypeaction".equals(action) || "com.longse.freeip.checkwechatorder".equals(action)){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        String massage = (String) bundle.getSerializable("responseDatakey");
                        if(massage == null){
                            ToastUtils.ToastMessage(this,getString(R.string.system_error));
                        }else{
                            ToastUtils.ToastMessage(this,massage);
                        }
                    }
                }else if("com.longse.freeip.actionTheGiftForDeviceFromUs".equals(action)){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    if(bundle != null){
                        String massage = (String) bundle.getSerializable("responseDatakey");
                        if(massage == null){
                            ToastUtils.ToastMessage(this,getString(R.string.system_error));
                        }else{
                            ToastUtils.ToastMessage(this,massage);
                        }
                    }showProgressDialog();
                    AccountManager.getInstance().getOrderType(equpInfo.getEqupId());
                }else
                    ToastUtils.ToastMessage(this,getString(R.string.system_error));
                break;
        }
    }
    @Override
    protected void onDestroy() {
        // Stops the PayPal service started in initData before the base activity tears down.
        palHelper.stopPayPalService(this);
        super.onDestroy();
    }
}

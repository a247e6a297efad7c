/*
 * Feedback form: the user types a message, an email address and a phone number, and may attach one
 * gallery image. check validates the fields. With an image, it first uploads the image through
 * SendSuggManager and sends the message only when the "setPic" broadcast returns the image URL;
 * without an image, it sends the message straight away. Results arrive as the broadcasts listed in
 * getActions and are handled in action by their integer result code. The progress dialog shown at
 * submit is closed on each result case that action handles.
 */
package com.xc.hdscreen.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.manage.SendSuggManager;
import com.xc.hdscreen.ui.dialog.PicChangeDialog;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.MyUtils;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈
 */
public class SuggestionActivity extends BaseActivity implements View.OnClickListener{
    private EditText suggest;//意见反馈内容
    private EditText write_num;//邮箱号
    private EditText writePhoneDown;//手机号
    private ImageView add_img;//添加图片图标
    private TextView add_img_text;//添加图片文字
    private TextView commit;//提交按钮
    /**
     * Request code for the gallery pick; onActivityResult handles a result only when it carries
     * this code.
     */
    private static int request_pic = 1;
    FrameLayout frameLayout;
    private PicChangeDialog dialog;
    private TitleView titleView;
    private Context context;
    /**
     * A non-empty value switches check to the upload-image-first path.
     */
    private String address;//选取图片后，返回图片的地址
    private GridView gridview;
    /**
     * Kept in fields because action reuses them to send the message after the image upload
     * answers.
     */
    private String num,sugg;//意见和邮箱
    private ImageView show_img;
    private List<String> list = new ArrayList<>();
    private SendSuggManager suggManager;
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        context = this;
        findViews();
        suggManager = SendSuggManager.getinstance();
    }

    private void findViews() {
        titleView = (TitleView) findViewById(R.id.sugg_title);
        suggest = (EditText) findViewById(R.id.sugg_edit);
        add_img_text = (TextView) findViewById(R.id.add_text);
        write_num = (EditText) findViewById(R.id.write_down);
        writePhoneDown = (EditText) findViewById(R.id.write_phone_down);
        add_img = (ImageView) findViewById(R.id.add_img);
        commit = (TextView) findViewById(R.id.tj);
        show_img = (ImageView) findViewById(R.id.show_img);
        frameLayout = (FrameLayout) findViewById(R.id.frame);
        titleView.setTitle(R.string.suggest);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commit.setOnClickListener(this);
        add_img.setOnClickListener(this);
    }


    /**
     * 检测输入框中是否有数据
     */
    public void check() {
        // Trimmed, so input made only of spaces counts as empty.
        sugg = suggest.getText().toString().trim();
        num = write_num.getText().toString().trim();
        phoneNumber = writePhoneDown.getText().toString().trim();
        // Checks run in order (content, then email empty, then email format), and only the first
        // failure is shown. The phone number is not checked and may be empty.
        if (TextUtils.isEmpty(sugg)) {
            ToastUtils.ToastMessage(this,getString(R.string.content_null));
        } else if (TextUtils.isEmpty(num)) {
            ToastUtils.ToastMessage(this,getString(R.string.account_null));
        } else if (!TextUtils.isEmpty(num) && !num.matches("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$")) {
            ToastUtils.ToastMessage(this,getString(R.string.error_input));
        } else {
                if (!TextUtils.isEmpty(address)){
                    showProgressDialog();
                    // Only the image is sent here; the message itself is sent from action once the
                    // uploaded image URL comes back.
                    suggManager.sendImage(address);
                }else{
                    showProgressDialog();
                    // An empty string is passed as the image URL when no picture was chosen.
                    suggManager.SendSugMsg(sugg,"",num,phoneNumber);
                }
            }
        }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_img://添加图片
                // Opens a picker on external image media; the result returns to onActivityResult
                // with request_pic.
                Intent intent1 = new Intent(Intent.ACTION_PICK, null);
                intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intent1, request_pic);
                break;
            case R.id.tj:
                check();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.debugLog("##data==="+data);
        // A cancelled pick leaves any earlier choice in address unchanged.
        if (resultCode == RESULT_CANCELED) {
            //从相册界面返回，不做处理
        } else if (resultCode == RESULT_OK) {
            if (requestCode == request_pic) {
                Uri uri = data.getData();
                // Turns the content Uri into a path, which check later hands to sendImage.
                address = MyUtils.getRealPathFromURI(this,uri);
                LogUtil.debugLog("##data==address="+address);
                // Shows a preview of the chosen image and hides the add icon and its text.
                Glide.with(this).load(address).
                        into(show_img);
                add_img_text.setVisibility(View.GONE);
                add_img.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public List<String> getActions() {
        // The broadcast actions whose results action handles: the feedback-send result and the
        // image-upload result.
        List<String> list = new ArrayList<>();
        list.add("com.longse.freeip.feedbackMessage");
        list.add("com.longse.freeip.setPic");
        return list;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        LogUtil.debugLog("#SuggestionActivity  action......");
        // The result code is read under "com.longse.freeipresultKey". A missing key gives -1,
        // which matches no case, so nothing is done.
        switch (intent.getIntExtra("com.longse.freeipresultKey",-1)){
            // Code 601, like 701 below, closes the dialog and shows the system-error toast.
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            case 200:
                // A successful upload gives the image URL. A non-empty URL triggers the message
                // send, and the dialog stays open until the feedbackMessage broadcast arrives. An
                // empty URL just closes the dialog.
                if (action.equals("com.longse.freeip.setPic")){
                    Bundle bundle = intent.getBundleExtra("responseDatakey");
                    String imgUrl = (String) bundle.getSerializable("responseDatakey");
                    if (!TextUtils.isEmpty(imgUrl)){
                    suggManager.SendSugMsg(sugg,imgUrl,num,phoneNumber);
                    }else{
                        dismissProgressDialog();
                    }
                }else if (action.equals("com.longse.freeip.feedbackMessage")){
                    // Successful send: confirms with a toast and closes the screen.
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(this, getString(R.string.send_success));
                    finish();
                }
                break;
            case 701:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
            case 401:
                // Shows the text found under "responseDatakey" if it is non-empty; otherwise shows
                // the system-error message.
                dismissProgressDialog();
                Bundle data = new Bundle();
                String serializable = (String) data.getSerializable("responseDatakey");
                if (!TextUtils.isEmpty(serializable)){
                    ToastUtils.ToastMessage(this, serializable);
                }else{
                    ToastUtils.ToastMessage(this, getString(R.string.system_error));
                }
                break;
        }
    }

}

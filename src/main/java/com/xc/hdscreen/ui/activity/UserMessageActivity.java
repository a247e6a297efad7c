/*
 * Shows the signed-in user's profile (nickname, real name, email, avatar) and lets the user edit
 * the names, change the password, or replace the avatar. A new avatar comes from the camera or the
 * gallery and goes through a system crop step. The cropped bitmap is saved as a JPEG under the
 * freeipIcon folder and uploaded as a multipart POST on a background thread. The worker thread
 * reports back through MyHandler, which runs on the main looper. A successful upload asks
 * UserControllerManager to reload the user info, and profile results arrive later through
 * action().
 */
package com.xc.hdscreen.ui.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.manage.UserControllerManager;
import com.xc.hdscreen.ui.dialog.PicChangeDialog;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The three request-code fields tell onActivityResult which flow a result belongs to: camera
 * capture, gallery pick or crop.
 */
public class UserMessageActivity extends BaseActivity implements View.OnClickListener {
    private TitleView titleView;
    private TextView username, name_nick, name_real, email_addr;
    private CircleImageView circleImageView;
    private LinearLayout nickname_rel, realname_rel;
    private Context context;
    private final int requestCode = 403;
    private final int requestSystemPic = 1003;
    private final int resultCrop = 1024;
    /**
     * tempFile is set by takePhoto and read when the camera result returns, so the capture flow
     * depends on it surviving between those two calls.
     */
    private File tempFile = null;
    private File tempDir = null;
    private String name;
    /**
     * photo holds the last cropped bitmap so that MyHandler can show it once the upload succeeds.
     */
    private Bitmap photo;
    private String tempIconName = "";
    private String userIconDir;
    private PicChangeDialog picChangeDialog;
    private RelativeLayout change_psw_rel;
    private View password_view;
    private View include_icon;
    private MyHandler handler;
    private UserControllerManager userControllerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setStatusColor(0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        userControllerManager = UserControllerManager.getInstance();
        context = this;
        findViews();
        // Builds the same external-storage path that setPicToView later rebuilds to find the saved
        // icon for upload.
        userIconDir = Environment.getExternalStorageDirectory().getPath();
        tempDir = FileUtil.getDir(userIconDir + "/freeipIcon");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes from the cached UserInfo on every resume, so edits made in the name-setting
        // screens appear when the user comes back.
        UserInfo info = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
        if (info != null) {
            name_nick.setText(info.getSubName());
            name_real.setText(info.getRealName());
            email_addr.setText(info.getEmail());
            if (!name_nick.getText().equals("null")) {
                username.setText(info.getSubName());
            } else {
                // Falls back to the email for the header when the nickname view holds the literal
                // text "null".
                username.setText(info.getEmail());
            }
            Glide.with(this).load(info.getUserIconPath()).into(circleImageView);
        } else {
            username.setText(R.string.please_login);
            // With no cached user info, the screen closes instead of showing empty fields.
            finish();
        }
    }

    private void findViews() {
        titleView = (TitleView) findViewById(R.id.msg_set_title);
        circleImageView = (CircleImageView) findViewById(R.id.pic);
        username = (TextView) findViewById(R.id.username);
        name_nick = (TextView) findViewById(R.id.name_nick);
        name_real = (TextView) findViewById(R.id.name_real);
        email_addr = (TextView) findViewById(R.id.email_textview);
        titleView.setTitle(R.string.msg_person);
        titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setBackgroundResource(android.R.color.transparent);
        nickname_rel = (LinearLayout) findViewById(R.id.nickname_rel);
        realname_rel = (LinearLayout) findViewById(R.id.realname_rel);
        change_psw_rel = (RelativeLayout) findViewById(R.id.changepsw_rel);
        password_view = findViewById(R.id.password_view);
        String refresh_token = StringCache.getInstance().queryCache("wechat_token", "");
        String token = StringCache.getInstance().queryCache("facebook_token", "");
        LogUtil.e("MsgAc--------ref_token", refresh_token);
        // A non-empty WeChat or Facebook token hides the change-password row and its divider, so
        // the password option appears only when neither token is cached.
        if (!TextUtils.isEmpty(refresh_token) || !TextUtils.isEmpty(token)) {
            change_psw_rel.setVisibility(View.GONE);
            password_view.setVisibility(View.GONE);
        }
        include_icon = findViewById(R.id.include_icon);
        nickname_rel.setOnClickListener(this);
        realname_rel.setOnClickListener(this);
        change_psw_rel.setOnClickListener(this);
        findViewById(R.id.test_version).setOnClickListener(this);
        circleImageView.setOnClickListener(this);

        // The dialog must exist before the next two lines attach this activity as its camera and
        // picture click listener. Those clicks then arrive in onClick.
        createDialog();

        picChangeDialog.setCameraClick(this);
        picChangeDialog.setPitureClick(this);
        // findViews runs from onCreate on the main thread, so this handler's messages from
        // UploadUserIconTask are handled on the UI thread.
        handler = new MyHandler(Looper.myLooper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pic:
                picChangeDialog.show();
                break;
            case R.id.nickname_rel:
                // The second argument picks which field the setting screen edits: 0 for the
                // nickname, 1 for the real name. The current text is passed along as the starting
                // value.
                Action.startUserMsg_SettingActivity(this, 0, name_nick.getText().toString());
                break;
            case R.id.realname_rel:
                Action.startUserMsg_SettingActivity(this, 1, name_real.getText().toString());
                break;
            case R.id.changepsw_rel:
                Action.startChangePswActivity(this);
                break;
            case R.id.icon_camera:
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Asks for the camera permission only when no rationale is due. If the user
                    // has already refused once, a failure toast is shown instead. Request code 1
                    // is the one onRequestPermissionsResult checks.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
                    } else {
                        ToastUtils.ToastMessage(this, getString(R.string.authorized_failed));
                    }
                } else {
                    takePhoto();
                }
                break;
            case R.id.choose_picture:
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The picked image's Uri comes back under requestSystemPic and goes straight to
                // the crop step.
                startActivityForResult(intent, requestSystemPic);
                if (picChangeDialog.isShowing()) {
                    picChangeDialog.dismiss();
                }
                break;
        }
    }

    private void takePhoto() {
        // Each capture gets a new timestamped file in tempDir, and the camera app writes the full
        // image there through EXTRA_OUTPUT.
        tempFile = new File(tempDir, getPhotoFileName());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        startActivityForResult(intent, requestCode);
        if (picChangeDialog.isShowing()) {
            picChangeDialog.dismiss();
        }
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted 'IMG' is a literal. The result is IMG_, an 8-digit date, an underscore and a
        // 6-digit 24-hour time, and ".jpg" is then appended.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    private void startPhotoZoom(Uri uri, int size) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", 13);
        // The 13:11 ratio matches the 130x110 output size below (13x10 by 11x10), so the crop box
        // and the result have the same shape.
        intent.putExtra("aspectY", 11);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 130);
        intent.putExtra("outputY", 110);
        // return-data makes the crop activity return the cropped bitmap in the result extras under
        // "data", which is where setPicToView reads it.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, resultCrop);
    }

    /**
     * 保存裁剪之后的图片数据
     */
    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            photo = bundle.getParcelable("data");
            // A millisecond timestamp names the icon, so each crop writes a new file rather than
            // overwriting the previous one.
            tempIconName = System.currentTimeMillis() + ".jpeg";
            File iconTemp = new File(tempDir, tempIconName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(iconTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops with a failure toast if the crop returned no bitmap or the file could not be
            // opened. In that case no upload starts and no progress dialog is shown.
            if (photo == null || fos == null) {
                ToastUtils.ToastMessage(context, getString(R.string.icon_fail));
                return;
            }
            // Writes the bitmap at JPEG quality 100 into the file that the upload thread then
            // reads back by path.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            String upurl = "https://api.vendor.example/user/SetUserImg";
            // The progress dialog stays up until a MyHandler message (1, 3 or 8) or a 200, 401 or
            // 601 result in action() dismisses it.
            showProgressDialog();
            new Thread(new UploadUserIconTask(upurl, Environment.getExternalStorageDirectory().getPath() + "/freeipIcon/" + tempIconName)).start();
        }
    }

    public void createDialog() {
        picChangeDialog = new PicChangeDialog(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1, the camera request from onClick, is handled. An empty or denied
        // result does nothing.
        if (requestCode == 1) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        }
    }

    @Override
    public List<String> getActions() {
        // Returns the single action name this screen listens for, and action() compares incoming
        // actions against it.
        List<String> list = new ArrayList<String>();
        list.add("com.longse.freeip.getuserinfoaction");
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debugLog("##onActivityResult ......");
        switch (requestCode) {
            // 403 is the value of the requestCode field, which the parameter of the same name
            // hides inside this method. A cancelled capture (not RESULT_OK) does nothing.
            case 403:
                if (resultCode == RESULT_OK) {
                    Uri ufile;
                    ufile = Uri.fromFile(tempFile);
                    // The camera wrote its image to tempFile, so that file is what gets cropped
                    // rather than anything in data.
                    startPhotoZoom(ufile, 100);
                }
                break;
            case resultCrop:
                // A null data intent, such as a cancelled crop or pick, ends the flow quietly.
                if (data != null) {
                    setPicToView(data);
                }
                break;
            case requestSystemPic:
                if (data != null) {
                    startPhotoZoom(data.getData(), 100);
                }
                break;
        }
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        LogUtil.debugLog("##UserMessageActivity  action =====ing..");
        // A missing result key gives -1, which matches no case, so such broadcasts change nothing.
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                dismissProgressDialog();
                UserInfo info = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
                if (info != null) {
                    name_nick.setText(info.getSubName());
                    name_real.setText(info.getRealName());
                    email_addr.setText(info.getEmail());
                    Glide.with(this).load(info.getUserIconPath()).into(circleImageView);
                }
                break;
            case 401:
                dismissProgressDialog();
                // A 401 on the user-info action is reported as an icon failure, and a 401 on any
                // other action as a system error.
                if (action.equals("com.longse.freeip.getuserinfoaction")) {
                    ToastUtils.ToastMessage(this, getString(R.string.icon_fail));
                } else {
                    ToastUtils.ToastMessage(this, getString(R.string.system_error));
                }
                break;
            case 601:
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.system_error));
                break;
        }
    }

    /**
     * Maps the upload thread's outcome codes to UI work: 1 for an exception, 2 for success, 3 for
     * a server error with a message, and 8 for an empty response.
     */
    class MyHandler extends Handler {

        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(context, getString(R.string.icon_fail));
                    break;
                case 2:
                    // On success the progress dialog is left showing. It is closed by action()
                    // when the user-info reload result arrives, while the cropped bitmap is
                    // displayed right away.
                    userControllerManager.getUserInfoaction();
                    circleImageView.setImageBitmap(photo);
                    break;
                case 3:
                    dismissProgressDialog();
                    LogUtil.debugLog("##handler obj=3333");
                    // msg.obj carries the server's "msg" text for this case.
                    ToastUtils.ToastMessage(context, (String) msg.obj);
                    break;
                case 8:
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(context, getString(R.string.system_error));
                    break;
            }
        }
    }

    /**
     * Runs off the main thread and does blocking network and file I/O. It only talks back to the
     * UI through handler and runOnUiThread.
     */
    class UploadUserIconTask implements Runnable {
        private String uurl = "";
        private String filepath = "";

        private UploadUserIconTask(String url, String filePath) {
            LogUtil.debugLog("##UserMessageActivity==url" + url);
            LogUtil.debugLog("##UserMessageActivity=====filePathfilePath" + filePath);
            uurl = url;
            filepath = filePath;
        }

        @Override
        public void run() {
            // These pieces build the multipart framing: each boundary line is "--" plus the
            // boundary, and the closing one also ends in "--".
            String end = "\r\n";
            String twoHyphens = "--";
            String boundary = "******";
            try {
                URL url = new URL(uurl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url
                        .openConnection();

                httpURLConnection.setDoInput(true);

                httpURLConnection.setDoOutput(true);

                httpURLConnection.setUseCaches(false);

                httpURLConnection.setRequestMethod("POST");

                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                // The session is sent as a PHPSESSID cookie taken from the cached "cookie" value.
                // If nothing is cached, an empty value is sent.
                httpURLConnection.setRequestProperty("Cookie", "PHPSESSID=" + StringCache.getInstance().queryCache("cookie", ""));
                httpURLConnection.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                DataOutputStream dos = new DataOutputStream(httpURLConnection
                        .getOutputStream());
                    dos.writeBytes(twoHyphens + boundary + end);

                // The file is sent in the form field "Filedata", named after the text following
                // the last '/'. For example, a path ending in /123.jpeg gives filename "123.jpeg".
                dos.writeBytes("Content-Disposition: form-data; name=\""
                        + "Filedata"
                        + "\"; filename=\""
                        + filepath.substring(filepath.lastIndexOf("/") + 1)
                        + "\"" + end);


                // This empty line ends the part headers, and the raw file bytes follow directly.
                dos.writeBytes(end);
                FileInputStream fis = new FileInputStream(filepath);

                byte[] buffer = new byte[8192]; // 8k
                int count = 0;
                // Copies the file in 8 KB chunks, writing only the count of bytes each read
                // returned.
                while ((count = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, count);
                }

                fis.close();


                // The CRLF ends the file data, and then the closing boundary ends the whole body.
                dos.writeBytes(end);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                dos.flush();

                InputStream is = httpURLConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is, "utf-8");
                BufferedReader br = new BufferedReader(isr);
                // Only the first line of the response is read, and it is expected to hold the
                // whole JSON reply.
                String result = br.readLine();
                LogUtil.debugLog("##UserMessageActivity=====result==" + result);
                if(result == null){
                    Message m = new Message();
                    m.what = 8;
                    handler.sendMessage(m);
                    return;
                }

                // A reply that is not valid JSON, or lacks "code", throws and lands in the catch
                // block, which reports it as message 1.
                JSONObject object = new JSONObject(result);
                int code = object.getInt("code");
                // A code of 0 counts as success, and any other code shows the server's "msg" text.
                if (code == 0) {
                    Message m = new Message();
                    m.what = 2;
                    handler.sendMessage(m);
                } else {
                    Message m = new Message();
                    m.what = 3;
                    m.obj = object.getString("msg");
                    handler.sendMessage(m);
                }
            } catch (Exception e) {
                e.printStackTrace();
                final String error = e.getMessage();
                // setTitle touches the UI, so it is posted to the main thread. The exception
                // message also goes to the handler as message 1, which closes the progress dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserMessageActivity.this.setTitle(error);
                    }
                });
                Message m = new Message();
                m.what = 1;
                m.obj = e.getMessage();
                handler.sendMessage(m);
            }
        }
    }
}

/*
 * Checks the app's installed version against the server's and, if the server's is newer, downloads
 * and installs the new APK. A button tap sends an update request through
 * TestDeviceControllerManager. The result comes back in action(), where the two version strings
 * are compared. showUpdateDialog then lets the user start a download on a worker thread, which
 * writes the APK to external storage and posts progress and outcome codes to MyHandler on the UI
 * thread. The handler shares fileLength and dowmloadFileLength with that thread. Once the
 * downloaded archive passes isSameSignedPackage, the handler launches the package installer.
 */
package com.xc.hdscreen.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.VersionBean;
import com.xc.hdscreen.manage.TestDeviceControllerManager;
import com.xc.hdscreen.ui.views.TitleView;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Description:检查版本 针对app
 */
public class CheckVersionActivity extends BaseActivity {
    /**
     * Handler message code for a failed download or a rejected archive; it differs from the codes
     * 0, 1 and 2 that MyHandler also handles.
     */
    private static final int UPFAILED = 0x2db;
    private Context context;
    private TitleView versionTitle;
    private TextView versionText;
    private TextView checkVersionVtn;
    private MyHandler handler;
    private ProgressDialog downLoadDialog;
    /**
     * Total size reported by the server, written by the download thread before message 0 is sent;
     * it becomes the progress dialog's maximum.
     */
    private int fileLength;
    /**
     * Running byte count, written by the download thread and read by MyHandler; it is reset to
     * zero on success or failure so a later download starts its count afresh.
     */
    private int dowmloadFileLength = 0;
    /**
     * Holds the installed versionName, or null if the package lookup failed; isneedUpdata compares
     * it against the server version.
     */
    private String version = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_version);
        context = this;
        initView();
    }

    private void initView() {
        // Bound to the looper of the thread running onCreate, so messages the download thread
        // posts are handled on the UI thread.
        handler = new MyHandler(Looper.myLooper());
        versionTitle = ((TitleView) findViewById(R.id.version_title));
        versionText = ((TextView) findViewById(R.id.version_text));
        checkVersionVtn = ((TextView) findViewById(R.id.check_version_btn));
        checkVersionVtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This spinner stays up until action() receives result 200, 401 or 601 for the
                // request.
                showProgressDialog();
                TestDeviceControllerManager.getInstance().actionUpdateVersion
                        ("com.longse.freeip.checkversionactivityaction");
            }
        });
        versionTitle.setTitle(R.string.examine_version);
        versionTitle.setLeftButtonOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        version = getversion();
        if (version != null) {
            versionText.setText(version);
        }
        // Built once and reused for every download; touches outside it are ignored so it can't be
        // dismissed that way mid-download.
        downLoadDialog = new ProgressDialog(this);
        downLoadDialog.setCanceledOnTouchOutside(false);
        downLoadDialog.setProgressStyle
                (ProgressDialog.STYLE_HORIZONTAL);
        downLoadDialog.setTitle(getResources()
                .getString(R.string.uptitle));
    }

    /**
     * Returns the installed app's versionName, or null if the package manager cannot find this
     * package.
     */
    public String getversion() {
        PackageManager packageManager = getPackageManager(); //当前软件的PackageManager
        PackageInfo packageInfo = null;
        String versioncode = null;
        try {
            //通过包的管理获知本软件的信息
            packageInfo = packageManager.getPackageInfo(this
                    .getPackageName(), 0);
            versioncode = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    /**
     * 校验下载的安装包与当前应用包名及签名一致
     */
    private boolean isSameSignedPackage(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // Reads the package name and signatures straight from the APK file. A missing archive,
            // no signatures, or a different package name all return false before the installed app
            // is queried.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compares the two signature sets as sets, so order does not matter. Both must contain
            // exactly the same signatures, so an APK with an extra or missing signer is rejected.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 判断是否需要更新
     *
     * @param version       版本号
     * @param serverVersion 服务器最新版本号
     * @return true 更新或false不更新
     */
    private boolean isneedUpdata(String version, String serverVersion) {
        System.out.println("local::" + version);
        System.out.println("server:::" + serverVersion);
        int serverLength;
        int localLength;
        try {
            // Strips the dots and compares the rest as integers. For example, local "1.2.3"
            // becomes 123 and server "1.2.4" becomes 124; since 124 > 123, an update is offered.
            serverLength = Integer.parseInt(serverVersion.replace(".", ""));
            localLength = Integer.parseInt(version.replace(".", ""));
        } catch (Exception e) {
            // If either string is null or not numeric once the dots are gone, both sides become 0.
            // The comparison is then false, so no update is offered.
            serverLength = 0;
            localLength = 0;
        }
        LogUtil.e("server > local", String.valueOf(serverLength > localLength));
        LogUtil.e("local", String.valueOf(localLength));
        LogUtil.e("server", String.valueOf(serverLength));
        if (serverLength > localLength) {
            return true;
        } else {
            return false;
        }
    }

    public void showUpdateDialog(VersionBean vBean) {
        final VersionBean vBean2 = vBean;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.uptip));
        dialog.setMessage(vBean.getUpdateLog());
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.positive,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The download runs on a new thread so network and file I/O stay off the
                        // UI thread; the progress dialog appears first.
                        downLoadDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                URL url;
                                File dir = FileUtil.getDir
                                        (Environment.getExternalStorageDirectory() + "/p2p/apk/");
                                File apkFile = new File(dir,
                                        "Amiko_Security.apk");
                                // A stale APK from an earlier attempt is removed so the new
                                // download starts with an empty file.
                                if (apkFile.exists()) {
                                    apkFile.delete();
                                }
                                try {
                                    url = new URL(vBean2.getDownloadLink());
                                    HttpURLConnection conn = (HttpURLConnection) url
                                            .openConnection();
                                    conn.setRequestMethod("GET");
                                    ReadableByteChannel channel = Channels
                                            .newChannel(conn.getInputStream());
                                    OutputStream os = new FileOutputStream(apkFile);
                                    // getContentLength returns -1 when the server sends no length;
                                    // that value is passed to setMax as it is.
                                    fileLength = conn.getContentLength();
                                    ByteBuffer buffer = ByteBuffer.allocate(1024);
                                    // Sent after fileLength is set, so MyHandler applies the
                                    // maximum before any progress update arrives.
                                    Message m = new Message();
                                    m.what = 0;
                                    handler.sendMessage(m);
                                    while (true) {
                                        // The loop stops when read returns -1 at end of stream or
                                        // 0. Each chunk is copied out of the buffer, then clear()
                                        // resets the position so the next read fills it from the
                                        // start.
                                        int len = channel.read(buffer);
                                        if (len <= 0) {
                                            break;
                                        } else {
                                            byte[] data = new byte[len];
                                            System.arraycopy(buffer.array(), 0, data, 0, len);
                                            buffer.clear();
                                            os.write(data, 0, len);
                                            // Updated on the worker thread; message 1 tells the
                                            // handler to show the new total.
                                            dowmloadFileLength = dowmloadFileLength + len;
                                            Message m2 = new Message();
                                            m2.what = 1;
                                            handler.sendMessage(m2);
                                        }
                                    }
                                    os.flush();
                                    os.close();
                                    channel.close();
                                    Message m2 = new Message();
                                    // Installation is offered only when the archive has this app's
                                    // package name and signer; otherwise the file is deleted and
                                    // reported as a failure.
                                    if (isSameSignedPackage(apkFile)) {
                                        m2.what = 2;
                                    } else {
                                        apkFile.delete();
                                        m2.what = UPFAILED;
                                    }
                                    handler.sendMessage(m2);
                                } catch (Exception e) {
                                    // Any network or file error ends up here and is reported with
                                    // the same failure code as a rejected archive.
                                    Message m = new Message();
                                    m.what = UPFAILED;
                                    handler.sendMessage(m);
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                });
        dialog.setNegativeButton(R.string.negative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.show();
    }

    /**
     * Runs on the UI thread: 0 sets the dialog maximum, 1 updates progress, 2 starts installation,
     * and UPFAILED shows the failure toast.
     */
    class MyHandler extends Handler {
        private MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    downLoadDialog.setMax(fileLength);
                    break;
                case 1:
                    downLoadDialog.setProgress(dowmloadFileLength);
                    break;
                case 2:
                    // Counter is reset before installing so a later download starts from zero.
                    dowmloadFileLength = 0;
                    downLoadDialog.dismiss();
                    // This path must match the directory and filename the download thread writes
                    // to.
                    String filePath = Environment.getExternalStorageDirectory() +
                            "/p2p/apk/Amiko_Security.apk";
                    File file = new File(filePath);
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    // A file URI with the APK MIME type opens the system package installer for the
                    // downloaded file.
                    intent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android" +
                                    ".package-archive");
                    startActivity(intent);
                    break;
                case UPFAILED:
                    dowmloadFileLength = 0;
                    downLoadDialog.dismiss();
                    ToastUtils.ToastMessage(CheckVersionActivity.this.context,
                            CheckVersionActivity.this.getString(R.string.upfailed));
                    break;
            }
        }
    }

    @Override
    public List<String> getActions() {
        // Same action string the button passes to actionUpdateVersion and the one action() checks
        // for results.
        List<String> actions = new ArrayList<String>();
        actions.add("com.longse.freeip.checkversionactivityaction");
        return actions;
    }

    @Override
    public void action(String action, Intent intent, BroadcastReceiver broadcastReceiver) {
        super.action(action, intent, broadcastReceiver);
        // The result code comes from the intent extra; if it is missing, -1 falls through to
        // default and nothing happens.
        switch (intent.getIntExtra("com.longse.freeipresultKey", -1)) {
            case 200:
                if (action.equals("com.longse.freeip.checkversionactivityaction")) {
                    dismissProgressDialog();
                    Bundle bundle0 = intent.getBundleExtra("responseDatakey");
                    // With no response bundle the method returns early, after the spinner has
                    // already been dismissed.
                    if (bundle0 == null) {
                        return;
                    }
                    VersionBean bean = (VersionBean) bundle0.getSerializable("responseDatakey");
                    assert bean != null;
                    // If version is null, isneedUpdata catches the resulting exception, compares 0
                    // with 0, and reports the app as current.
                    if (isneedUpdata(version, bean.getVersionName())) {
                        showUpdateDialog(bean);
                    } else {
                        ToastUtils.ToastMessage(context, getString(R.string.nowLastVersion));
                    }
                }
                break;
            case 401:
                if (action.equals("com.longse.freeip.checkversionactivityaction")) {
                    dismissProgressDialog();
                    ToastUtils.ToastMessage(context, getString(R.string.versionFailed));
                }
                break;
            case 601:
                // Unlike 200 and 401, this case does not check the action string, so it handles
                // code 601 for any action.
                dismissProgressDialog();
                ToastUtils.ToastMessage(this, getString(R.string.intent_or_web));
                break;
            default:
                break;
        }
    }
}

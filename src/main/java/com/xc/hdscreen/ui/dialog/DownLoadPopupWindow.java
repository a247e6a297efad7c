/*
 * Full-screen pop-up that shows download progress. The caller sets the file title, pushes the
 * transferred and total sizes and the progress value as they change, and wires the cancel icon.
 * Outside touches do not dismiss it, so closing is left to the caller, for example from the cancel
 * listener.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class DownLoadPopupWindow extends PopupWindow {
    private Context ctx;
    private ImageView cancelDownload;
    private TextView popTitle;
    private TextView popMb;
    private ProgressBar progressBar;

    public DownLoadPopupWindow(Activity context) {
        super(context);

        ctx = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View mView = inflater.inflate(R.layout.download_pop, null);

        cancelDownload = (ImageView) mView.findViewById(R.id.cancel_download);
        popTitle = (TextView) mView.findViewById(R.id.pop_title);
        popMb = (TextView) mView.findViewById(R.id.pop_mb);
        progressBar = (ProgressBar) mView.findViewById(R.id.pop_progress);


        setContentView(mView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
    }

    /**
     * This setter and the others skip silently when their view was not found in the layout.
     */
    public void setCancelClickListener(View.OnClickListener l) {
        if (cancelDownload != null) {
            cancelDownload.setOnClickListener(l);
        }
    }

    /**
     * Both values are shown as given, joined by a slash: "1.2MB" and "5MB" become "1.2MB/5MB". Any
     * unit formatting is the caller's job.
     */
    public void setfileLengthText(String fileLength,String fileTotalLength){
        if (popMb != null) {
            popMb.setText(fileLength+"/"+fileTotalLength);
        }
    }

    /**
     * ProgressBar clamps the value to the range from 0 to its max, so out-of-range values show as
     * empty or full.
     */
    public void setProgressBar(int progressBarLength){
        if (progressBar != null) {
            progressBar.setProgress(progressBarLength);
        }
    }
    public void setfileTitle(String fileName){
        if (popTitle != null) {
            popTitle.setText(fileName);
        }
    }
}

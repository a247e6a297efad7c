/*
 * Full-screen pop-up with a title, a text field and cancel and complete buttons. Its setters
 * return this so calls can be chained. The caller attaches both button listeners and reads the
 * trimmed input with getEdit; neither button closes the pop-up by itself. On every dismissal the
 * host activity window alpha is reset to 1, undoing any dimming the caller applied before showing
 * it.
 */
package com.xc.hdscreen.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

public class InputPop extends PopupWindow {
	private TextView mTitletext;
	private EditText mInputEdittext;
	private Button mCancelButton;
	private Button mCompeleteButton;
	private Context context;
	/**
	 * The context is stored because setBackgroundAlpha casts it back to Activity to reach its
	 * window, so it must be an Activity.
	 */
	public InputPop(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View mView = inflater.inflate(R.layout.pop_input, null);
        mCancelButton=(Button)mView.findViewById(R.id.btn_cancel);
		mTitletext = (TextView) mView.findViewById(R.id.pop_title);
		mCompeleteButton=(Button)mView.findViewById(R.id.btn_Compelete);
		mInputEdittext=(EditText)mView.findViewById(R.id.ed_input);
		this.context=context;

		// Restores full opacity however the pop-up closes, whether by outside touch, back key or
		// an explicit dismiss.
		setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
			}
		});


		setContentView(mView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Opaque black background behind the pop-up content.
		ColorDrawable dw = new ColorDrawable(0xFF000000);
		setBackgroundDrawable(dw);

	}
	
	/**
	 * Alpha runs from 0 (fully transparent) to 1 (opaque); passing 0.5f makes the whole activity
	 * window half transparent until it is set back.
	 */
	public void setBackgroundAlpha(float bgAlpha) {

		 WindowManager.LayoutParams lp = ((Activity)context).getWindow().getAttributes();

		 lp.alpha = bgAlpha;

		 ((Activity)context).getWindow().setAttributes(lp);
		 }

	/**
	 * 设置标题文字
	 */
	public InputPop setTitle(String text1) {
		// Null or empty text leaves the title from the layout untouched; setEdit follows the same
		// rule for the field.
		if (!TextUtils.isEmpty(text1)) {
			mTitletext.setText(text1);
		}
		return this;
	}

    public InputPop setCancelOnClickListener(View.OnClickListener cancelListener) {
        // A null listener keeps any earlier one rather than clearing it.
        if (cancelListener != null) {
			mCancelButton.setOnClickListener(cancelListener);
        }
        return this;
    }

	public InputPop setCompeleteOnClickListener(View.OnClickListener onClickListener) {
		if (onClickListener != null) {
			mCompeleteButton.setOnClickListener(onClickListener);
		}
		return this;
	}

	public InputPop setEdit(String text){
		if (!TextUtils.isEmpty(text)) {
			mInputEdittext.setText(text);
		}
		return this;
	}

	public String getEdit(){
		// Surrounding whitespace is removed, so "  abc " returns "abc" and all-blank input returns
		// an empty string.
		return mInputEdittext.getText().toString().trim();
	}
}

/*
 * A confirm-or-cancel dialog that shows a message and an optional title. The constructors only
 * store the callbacks and texts. onCreate inflates the layout, sizes the window and then calls
 * initViews, which fills the texts and wires the two buttons. The submit button reports through
 * SelectDialogListener and the cancel button through SelectDialogCancelListener; each callback is
 * skipped when absent, and both buttons dismiss the dialog.
 */
package net.syvovia.medical.wz.common.overide;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;

/**
 * 自定义Dialog
 * 
 */
public class QuitDialog extends Dialog implements View.OnClickListener {

	/** 上下文 */
	private Activity mActivity;
	/** 回调监听 */
	private SelectDialogListener mListener;
	/** 回调监听 */
	private SelectDialogCancelListener mCancelListener;
	/**
	 * Message for tv_message; when empty the layout's own text is kept.
	 */
	private String mName;
	/**
	 * Optional title; when empty the title view is hidden in initViews.
	 */
	private String mTitle;

	public QuitDialog(Activity activity, int theme,
			SelectDialogListener listener, String name) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.mName = name;
		setCanceledOnTouchOutside(true);
	}

	public QuitDialog(Activity activity, int theme,
			SelectDialogListener listener,
			SelectDialogCancelListener cancelListener, String name) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.mCancelListener = cancelListener;
		this.mName = name;
		// Only this constructor turns off closing by a touch outside the window, so it stays open
		// until a button or another cancel path closes it.
		setCanceledOnTouchOutside(false);
	}

	// 带标题
	public QuitDialog(Activity activity, int theme,
			SelectDialogListener listener, String name, String title) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.mName = name;
		this.mTitle = title;
		setCanceledOnTouchOutside(true);
	}

	// 带标题
	public QuitDialog(Activity activity, int theme,
			SelectDialogListener listener,
			SelectDialogCancelListener callListener, String name, String title) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.mCancelListener = callListener;
		this.mName = name;
		this.mTitle = title;
		setCanceledOnTouchOutside(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();

		setContentView(inflater.inflate(R.layout.view_dialog_out, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		// The width is fixed at 270 dp, converted to pixels by Common.dpToPx, and the height wraps
		// the content. The attributes are passed back through onWindowAttributesChanged so the new
		// size is applied.
		Window window = getWindow();
		WindowManager.LayoutParams params = null;
		if (null != window) {
			params = window.getAttributes();
			params.width = Common.dpToPx(getContext(), 270.0F);// 设置宽度
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;// 设置高度
		}
		onWindowAttributesChanged(params);

		// This must follow setContentView, because findViewById searches the inflated layout.
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		TextView tv_submit = (TextView) findViewById(R.id.tv_submit);
		TextView tv_message = (TextView) findViewById(R.id.tv_message);
		if (!CommonUtil.empty(mName)) {
			tv_message.setText(mName);
		}
		if (!CommonUtil.empty(mTitle)) {
			tv_title.setText(mTitle);
		}
		// 确定按钮点击事件
		tv_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The callback keeps an adapter-style signature, but there is no list here, so
					// parent is null and position and id are 0.
					mListener.onItemClick(null, v, 0, 0);
				}
				// The dialog is dismissed even when no listener was given.
				dismiss();
			}
		});
		// 取消按钮点击事件
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelListener != null) {
					mCancelListener.onCancelClick(v);
				}
				dismiss();
			}
		});
		// 设置标题
		if (!TextUtils.isEmpty(this.mTitle) && null != tv_title) {
			tv_title.setVisibility(View.VISIBLE);
			tv_title.setText(this.mTitle);
		} else if (null != tv_title) {
			tv_title.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// This is the dialog-level click handler, which initViews does not attach to any view; it
		// forwards the click the same way the submit button does.
		this.mListener.onItemClick(null, v, 0, 0);
		dismiss();
	}

	/**
	 * 选项Item点击回调接口
	 * 
	 */
	public interface SelectDialogListener {
		/**
		 * Called on confirm; implementers should not rely on parent, position or id.
		 */
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * 取消按钮点击回调接口
	 * 
	 */
	public interface SelectDialogCancelListener {
		void onCancelClick(View v);
	}
}

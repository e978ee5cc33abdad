/*
 * A Dialog that shows a message and one close button from the view_dialog_prompt layout. The
 * constructors store the message and an optional listener. onCreate inflates the layout, makes the
 * window 270 dp wide with wrapped height, and wires the button to call the listener, if there is
 * one, and then dismiss.
 */
package net.syvovia.medical.wz.common.overide;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.CommonUtil;

/**
 * 提示框：一段提示文字和一个关闭按钮（tv_cancel）
 *
 */
public class PromptDialog extends Dialog {

	/** 回调监听 */
	private SelectDialogListener mListener;
	private String mMessage;

	public PromptDialog(Context context, int theme, String message) {
		super(context, theme);
		this.mMessage = message;
		// Without a listener there is no callback a touch outside could skip, so closing that way
		// is allowed.
		setCanceledOnTouchOutside(true);
	}

	/**
	 * The listener is told when the button is pressed; the view it gets is tv_cancel.
	 */
	public PromptDialog(Context context, int theme, String message,
			SelectDialogListener listener) {
		super(context, theme);
		this.mMessage = message;
		this.mListener = listener;
		// With a listener a touch outside does not close the dialog, so the button is pressed.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();

		setContentView(inflater.inflate(R.layout.view_dialog_prompt, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		WindowManager.LayoutParams params = null;
		if (null != window) {
			params = window.getAttributes();
			// Converted from dp so the dialog has the same physical width on any density.
			params.width = Common.dpToPx(getContext(), 270.0F);// 设置宽度
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;// 设置高度
		}
		// Applies the edited attributes so the new width and height take effect.
		onWindowAttributesChanged(params);

		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		TextView tv_message = (TextView) findViewById(R.id.tv_message);
		TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		// An empty or null message leaves the text that the layout already has.
		if (!CommonUtil.empty(mMessage)) {
			tv_message.setText(mMessage);
		}
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// The listener gets a null parent and zeros for position and id, so only the
					// view argument carries anything.
					mListener.onItemClick(null, v, 0, 0);
				}
				// Dismisses after the listener has run, whether or not a listener was set.
				dismiss();
			}
		});
	}

	/**
	 * 按钮点击回调接口
	 *
	 */
	public interface SelectDialogListener {
		/**
		 * Shaped like AdapterView's item click callback, but in this class only the close button
		 * calls it.
		 */
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}
}

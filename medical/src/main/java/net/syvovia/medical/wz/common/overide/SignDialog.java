/*
 * A bottom sheet that lets the user pick one entry from a string array with a PickerScrollView.
 * onCreate inflates the layout, sets the slide animation and stretches the window across the
 * bottom of the screen. initViews then wires the buttons and calls initData, which loads the
 * picker with the names and selects the first. On submit, the selected text is mapped back to its
 * index in the array, and that index is reported as position.
 */
package net.syvovia.medical.wz.common.overide;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.other.Pickers;

/**
 * 自定义Dialog
 * 
 */
public class SignDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/** 上下文 */
	private Activity mActivity;
	/** 回调监听 */
	private SelectDialogListener mListener;
	/** 回调监听 */
	private SelectDialogCancelListener mCancelListener;
	/**
	 * The option labels; their order defines the position passed to the listener.
	 */
	private String[] name;
	/**
	 * Ids starting at 1, parallel to name, built in initData.
	 */
	private String[] id;

	public SignDialog(Activity activity, int theme,
			SelectDialogListener listener, String[] name) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.name = name;
		setCanceledOnTouchOutside(true);
	}

	public SignDialog(Activity activity, int theme,
			SelectDialogListener listener,
			SelectDialogCancelListener cancelListener) {
		super(activity, theme);
		this.mActivity = activity;
		this.mListener = listener;
		this.mCancelListener = cancelListener;
		// No option array is given here, so initData leaves the picker without data.
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();

		setContentView(inflater.inflate(R.layout.view_dialog_sign, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		Window window = getWindow();
		WindowManager.LayoutParams params = null;
		if (null != window) {
			// 设置显示动画
			window.setWindowAnimations(R.style.main_menu_animstyle);
			params = window.getAttributes();
			params.x = 0;
			final int cMakeBottom = mActivity.getWindowManager()
					.getDefaultDisplay().getHeight();
			// y is set to the full display height so the full-width window sits as low as the
			// screen allows.
			params.y = cMakeBottom;
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;// 设置宽度
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;// 设置高度

		}
		onWindowAttributesChanged(params);

		initViews();

	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		Button btn_cancle = (Button) findViewById(R.id.mBtn_Cancel);
		Button btn_submit = (Button) findViewById(R.id.mBtn_Submit);
		btn_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCancelListener != null) {
					mCancelListener.onCancelClick(v);
				}
				dismiss();
			}
		});
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PickerScrollView pickerScrollView = (PickerScrollView) findViewById(R.id.picker);
				String string = pickerScrollView.getSelect();
				// With no selection the dialog stays open and no callback runs.
				if (null == string) {
					return;
				}
				// The index defaults to 0 when no name matches, and the first match wins on
				// duplicates. For example, names {"A","B","C"} with "B" selected give k = 1.
				int k = 0;
				for (int i = 0; i < name.length; i++) {
					if (string.equals(name[i])) {
						k = i;
						break;
					}

				}
				if (mListener != null) {
					// The id argument is always 0 here.
					mListener.onItemClick(null, v, k, 0);
				}
				dismiss();
			}
		});
		// initData runs after the buttons are wired; both depend on the inflated layout.
		initData();
	}

	private void initData() {
		PickerScrollView pickerScrollView = (PickerScrollView) findViewById(R.id.picker);
		List<Pickers> list = new ArrayList<Pickers>();
		// A null or empty array leaves the picker empty and id unallocated.
		if (name != null && name.length != 0) {
			id = new String[name.length];
			// For three names this makes id = {"1","2","3"}, paired by index with name.
			for (int i = 1; i < name.length + 1; i++) {
				id[i - 1] = i + "";
			}

			for (int i = 0; i < name.length; i++) {

				list.add(new Pickers(name[i], id[i]));
			}
			pickerScrollView.setData(list);
			pickerScrollView.setSelected(0);
		}
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position argument is ignored; the picker's current index is reported instead, while
		// parent and id are passed through.
		PickerScrollView pickerScrollView = (PickerScrollView) findViewById(R.id.picker);
		int k;
		k = pickerScrollView.getmCurrentSelected();
		this.mListener.onItemClick(parent, view, k, id);
		dismiss();
	}

	/**
	 * 选项Item点击回调接口
	 * 
	 */
	public interface SelectDialogListener {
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

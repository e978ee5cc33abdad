/*
 * Shows a full-width bottom dialog with five scroll pickers for year, month, day, hour and minute.
 * onCreate inflates the layout and sizes the window, then initViews wires the cancel and submit
 * buttons and initData fills the pickers. Submit reads each picker's shown text, joins them into
 * the static time string, then notifies SelectDialogListener and dismisses. The listener gets no
 * value as an argument, so it must read TimeDialog.time. Changing the year or month rebuilds the
 * day list through getDayOfMonth, which keeps the day count in step with the chosen month.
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
import java.util.Calendar;
import java.util.List;

import net.syvovia.medical.wz.R;
import net.syvovia.medical.wz.bean.other.Pickers;

public class TimeDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{

    private Activity mActivity;
    private SelectDialogListener mListener;
    private SelectDialogCancelListener mCancelListener;
    /**
     * Last submitted selection. Because it is static, every instance shares it and it keeps its
     * value after dismiss. It is assigned just before the submit callback runs, so the listener
     * sees the new value.
     */
    public static String time;

    /**
     * Closes on an outside touch. No cancel listener is stored, so the cancel button only
     * dismisses.
     */
    public TimeDialog(Activity context, int theme, SelectDialogListener listener) {
        super(context, theme);
        this.mActivity = context;
        this.mListener = listener;
        setCanceledOnTouchOutside(true);
    }

    /**
     * Adds a cancel callback and turns off closing on outside touches, so only the buttons or
     * system cancel close this dialog.
     */
    public TimeDialog(Activity context, int theme, SelectDialogListener listener, SelectDialogCancelListener cancelListener) {
        super(context, theme);
        this.mActivity = context;
        this.mListener = listener;
        this.mCancelListener = cancelListener;
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams layoutParams = null;
        View dialogView = getLayoutInflater().inflate(R.layout.view_dialog_consulation_time, null);
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(dialogView, layoutParam);

        Window dialogWindow = getWindow();
        // y is set to the display height and the width to full screen, which pushes the window to
        // the bottom edge as a sheet with wrapped height.
        if (null != dialogWindow) {
            dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
            layoutParams = dialogWindow.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = mActivity.getWindowManager().getDefaultDisplay().getHeight();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Applies the edited attributes. initViews must come after setContentView because its
        // findViewById calls need the inflated layout.
        onWindowAttributesChanged(layoutParams);
        initViews();
    }

    /**
     * Wires both buttons, then fills the pickers through initData. It relies on the content view
     * already being set.
     */
    private void initViews() {
        //取消按钮的消息处理
        Button buttonCancel = (Button) findViewById(R.id.mBtn_Cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != mCancelListener) {
                    mCancelListener.onCancelClick(view);
                }
                dismiss();
            }
        });

        //提交按钮的消息处理
        Button buttonSubmit = (Button) findViewById(R.id.mBtn_Submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickers are looked up when the button is clicked. getSelect returns the
                // shown text, so the zero-padded strings go straight into time.
                PickerScrollView year = (PickerScrollView)findViewById(R.id.picker_year);
                PickerScrollView month = (PickerScrollView)findViewById(R.id.picker_month);
                PickerScrollView day = (PickerScrollView)findViewById(R.id.picker_day);
                PickerScrollView hour = (PickerScrollView)findViewById(R.id.picker_hour);
                PickerScrollView minute = (PickerScrollView)findViewById(R.id.picker_minute);

                String yearContent = year.getSelect();
                String monthContent = month.getSelect();
                String dayContent = day.getSelect();
                String hourContent = hour.getSelect();
                String minuteContent = minute.getSelect();
                // The format is year-MM-dd, then two spaces, then HH:mm. For example, month 03,
                // day 07, hour 09 and minute 05 give "...-03-07  09:05".
                time = yearContent + "-" + monthContent + "-" + dayContent + "  " + hourContent + ":" + minuteContent;
                if (null != mListener) {
                    // The adapter view is null and position and id are 0. The result reaches the
                    // caller only through TimeDialog.time.
                    mListener.onItemClick(null, view, 0, 0);
                }
                dismiss();
            }
        });
        initData();
    }


    /**
     * 选择监听
     */
    public interface SelectDialogListener {
        /**
         * Called on submit with (null, button, 0, 0). It is also called by the dialog's own
         * onItemClick with real adapter arguments.
         */
        void onItemClick(AdapterView<?> adapterView, View view, int position, long id);
    }

    /**
     * Runs before dismiss when the cancel button is pressed.
     */
    public interface SelectDialogCancelListener {
        void onCancelClick(View view);
    }

    /**
     * Any click routed here only closes the dialog and reports no selection.
     */
    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * Forwards the adapter arguments unchanged and then closes. Unlike the submit path, this does
     * not check mListener for null first.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mListener.onItemClick(parent, view, position, id);
        this.dismiss();
    }

    /**
     * Gives each picker display text plus a 1-based or 0-based index string and selects entry 0,
     * so every picker starts at its first value. It then registers the year and month listeners
     * that rebuild the days.
     */
    private void initData(){
        PickerScrollView year = (PickerScrollView)findViewById(R.id.picker_year);
        List<Pickers> list = new ArrayList<Pickers>();
        // Builds 49 consecutive years, starting with the current one. Each year's position i (1 to
        // 49) becomes the second Pickers value.
        int start = Calendar.getInstance().get(Calendar.YEAR);

        for (int i = 1; i < 50; i++) {
            list.add(new Pickers(start + "", i + ""));
            start += 1;
        }
        year.setData(list);
        year.setSelected(0);

        PickerScrollView month = (PickerScrollView)findViewById(R.id.picker_month);
        List<Pickers> list2 = new ArrayList<Pickers>();
        int start2 = 1;
        // Twelve entries, "01" to "12". Values below 10 get a leading zero.
        for (int i = 1; i < 13; i++) {
            String content = start2 + "";
            if (i < 10) {
                content = "0" + start2;
            }
            list2.add(new Pickers(content, i + ""));
            start2 += 1;
        }
        month.setData(list2);
        month.setSelected(0);

        PickerScrollView day = (PickerScrollView)findViewById(R.id.picker_day);
        List<Pickers> list3 = new ArrayList<Pickers>();
        int start3 = 1;
        // Builds the days "01" up to the count returned by getDayOfMonth, padded in the same way
        // as the months.
        for (int i = 1; i < getDayOfMonth(start, start2)+1; i++) {
            String content = start3 + "";
            if (i < 10) {
                content = "0" + start3;
            }
            list3.add(new Pickers(content, i + ""));
            start3 += 1;
        }
        day.setData(list3);
        day.setSelected(0);

        PickerScrollView hour = (PickerScrollView)findViewById(R.id.picker_hour);
        List<Pickers> list4 = new ArrayList<Pickers>();
        int start4 = 0;
        // Builds the hours "00" to "23".
        for (int i = 0; i < 24; i++) {
            String content = start4 + "";
            if (i < 10) {
                content = "0" + start4;
            }
            list4.add(new Pickers(content, i + ""));
            start4 += 1;
        }
        hour.setData(list4);
        hour.setSelected(0);

        PickerScrollView minute = (PickerScrollView)findViewById(R.id.picker_minute);
        List<Pickers> list5 = new ArrayList<Pickers>();
        int start5 = 0;
        // Builds the minutes "00" to "59".
        for (int i = 0; i < 60; i++) {
            String content = start5 + "";
            if (i < 10) {
                content = "0" + start5;
            }
            list5.add(new Pickers(content, i + ""));
            start5 += 1;
        }
        minute.setData(list5);
        minute.setSelected(0);

        // On a new year, rebuilds the days for that year and the current month and resets the day
        // picker to entry 0, so a previously chosen day is not kept.
        year.setOnSelectListener(new PickerScrollView.onSelectListener() {

            @Override
            public void onSelect(Pickers pickers) {
                PickerScrollView month = (PickerScrollView)findViewById(R.id.picker_month);
                String show = pickers.getShowConetnt();
                String perMonth = month.getSelect();

                PickerScrollView day = (PickerScrollView)findViewById(R.id.picker_day);
                List<Pickers> list3 = new ArrayList<Pickers>();
                int start3 = 1;
                // parseInt accepts the padded month: "02" becomes 2, and getDayOfMonth(year, 2)
                // returns February's length, 28 or 29 depending on the year.
                for (int i = 1; i < getDayOfMonth(Integer.parseInt(show), Integer.parseInt(perMonth))+1; i++) {
                    String content = start3 + "";
                    if (i < 10) {
                        content = "0" + start3;
                    }
                    list3.add(new Pickers(content, i + ""));
                    start3 += 1;
                }
                day.setData(list3);
                day.setSelected(0);
            }
        });

        // Does the same on a month change. Here perMonth holds the year picker's text and show
        // holds the new month.
        month.setOnSelectListener(new PickerScrollView.onSelectListener() {

            @Override
            public void onSelect(Pickers pickers) {
                PickerScrollView year = (PickerScrollView)findViewById(R.id.picker_year);
                String show = pickers.getShowConetnt();
                String perMonth = year.getSelect();

                PickerScrollView day = (PickerScrollView)findViewById(R.id.picker_day);
                List<Pickers> list3 = new ArrayList<Pickers>();
                int start3 = 1;
                for (int i = 1; i < getDayOfMonth(Integer.parseInt(perMonth), Integer.parseInt(show))+1; i++) {
                    String content = start3 + "";
                    if (i < 10) {
                        content = "0" + start3;
                    }
                    list3.add(new Pickers(content, i + ""));
                    start3 += 1;
                }
                day.setData(list3);
                day.setSelected(0);
            }
        });
    }

    /**
     * 输入 年份与月份，得到该月的天数
     */
    private int getDayOfMonth(int year, int month){
        // Only DAY_OF_MONTH is read after set, so the time-of-day fields left from getInstance
        // have no effect. For example, month 1 sets Calendar's February, day 0, which resolves to
        // January 31, so the method returns 31.
        Calendar time = Calendar.getInstance();
        //注意,Calendar对象默认一月为0; 日期设为0即得到上一个月的最后一天
        time.set(year, month, 0);
        return time.get(Calendar.DAY_OF_MONTH);
    }

}

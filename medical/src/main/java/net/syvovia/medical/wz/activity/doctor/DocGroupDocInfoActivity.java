/*
 * Shows the details of another doctor's job and offers to start a chat with them. The job comes
 * from the jobReceived extra, but the list is filled from the cached CdInfo record for its id, and
 * that parsed copy replaces jobReceived. The chat button passes the user's job and jobReceived to
 * Doc2DocChatActivity in a new, cleared task; home and back just finish.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.InfoAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdInfo;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.JsonStringUtil;

public class DocGroupDocInfoActivity extends AppCompatActivity implements View.OnClickListener{
	private Job job;
	private Group group;
	/**
	 * The job whose details are shown; it is replaced by the cached copy when one is found and is
	 * handed to the chat screen.
	 */
	private Job jobReceived;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_doc_info);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("详细信息");
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM
					|actionBar.DISPLAY_HOME_AS_UP | actionBar.DISPLAY_SHOW_TITLE
					| actionBar.DISPLAY_USE_LOGO);
		}

		jobReceived= (Job)getIntent().getSerializableExtra("jobReceived");

		group= (Group) getIntent().getSerializableExtra("group");
		job=(Job) getIntent().getSerializableExtra("job");

		hideSystemUI();//全屏布局
		// Must run after jobReceived is read, since initInfoView looks it up by id.
		initInfoView();//初始化医生信息视图
	}


	/**
	 * 全屏布局，内容延伸至状态栏下方
	 */
	private void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}




	/**
     * 初始化信息视图
     */
    private void initInfoView(){
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rc_info);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        ((LinearLayoutManager) layoutManager).setReverseLayout(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // Details come only from the local cache, looked up with 0 and the job's id; with no
        // record or an empty string, the list gets no adapter and jobReceived keeps the intent's
        // copy.
        CdInfo cdInfo= DaoCdInfo.getCdInfo(0,jobReceived.getId());
        if(cdInfo==null || CommonUtil.empty(cdInfo.getAllString())){
            return;
        }
        jobReceived= JsonStringUtil.jobFromJsonString(cdInfo.getAllString());
        InfoAdapter infoAdapter = new InfoAdapter(
                getApplicationContext(), R.layout.adapter_info,jobReceived);
        recyclerView.setAdapter(infoAdapter);
    }

	/**
	 * 选项点击的方法
	 * @param item 项目
	 * @return 是否
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home only closes this screen, returning to whichever screen is below it.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 键盘点击事件的方法
	 * @param keyCode 键值代码
	 * @param event 事件
	 * @return 是否
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Back finishes at once and then still passes the key on to the default handling.
			finish();
		}
		return super.onKeyDown(keyCode,event);
	}

	/**
	 * 点击事件处理
	 * @param v 视图
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.mBtn_Submit:
				Intent intent = new Intent();
				intent.setClass(ContextUtil.getContext(), Doc2DocChatActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("job",job);
				// When the cache had a record, this is the parsed cached copy rather than the job
				// from the intent.
				bundle.putSerializable("doc2UserJobReceived",jobReceived);
				bundle.putSerializable("backtype","DocConnectionActivity");
				intent.putExtras(bundle);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// setFlags replaces earlier flags, so the intent keeps only NEW_TASK and
				// CLEAR_TASK, and the chat starts in a fresh task with the old one cleared.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(0,0);
				finish();
		}
	}
}

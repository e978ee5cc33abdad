/*
 * Lets a doctor pick colleagues to add to a group. Typing in the search view queries jobs in the
 * background, and the results are listed together with the current picks. The picks live in
 * addJob, which is seeded from a JSON extra and kept in step with the count on the submit label.
 * Background threads report back through MyHandler, tagged by category: 1 for a search reply and 2
 * for the add-to-group reply. With no group extra, submit, back and home return the picks as JSON
 * to DocGroupInitialActivity; with a group, submit sends them to the server and the screen then
 * returns to Doc2DocGroupSetActivity.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.GroupJob;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.other.InGroup;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.adapter.DocGroupAddAdapter;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpGroupJob;
import net.syvovia.medical.wz.http.HttpJob;

public class DocGroupAddActivity extends AppCompatActivity implements View.OnClickListener{
	/**
	 * The current user's job; its id scopes the search, and it is passed to every screen this one
	 * returns to.
	 */
	private Job job;
	/**
	 * The group being extended, or null when the group is still being set up; this choice decides
	 * the return screen and whether submit calls the server.
	 */
	private Group group;
	/**
	 * The selected jobs, also handed to the list adapter; the submit label shows its size.
	 */
	private List<Job> addJob;
	/**
	 * Created while the activity is being built, so the handler is tied to that thread's looper,
	 * the UI thread, and replies are handled there.
	 */
	private DocGroupAddActivity.MyHandler myHandler=new DocGroupAddActivity.MyHandler(this);
	/** Incremented on every query change; only the reply tagged with the latest value is shown. */
	private int searchSeq;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_group_add);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("添加群成员");
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM
                    |actionBar.DISPLAY_HOME_AS_UP | actionBar.DISPLAY_SHOW_TITLE
                    | actionBar.DISPLAY_USE_LOGO);
        }
		job= (Job)getIntent().getSerializableExtra("job");
		String addJobString= (String)getIntent().getSerializableExtra("addJob");

		// The picks are parsed only when the extra holds a string that is neither empty nor "[]";
		// in exactly those other cases the second check makes a fresh empty list, so an absent
		// extra starts with no picks.
		if(CommonUtil.empty(addJobString) || addJobString.equals("[]")){}
		else {
			addJob= JsonStringUtil.jobsFromJsonString(addJobString);
		}
		if(CommonUtil.empty(addJobString) || addJobString.equals("[]")){
			addJob=new ArrayList<>();
		}


		group= (Group)getIntent().getSerializableExtra("group");
        hideSystemUI();//全屏布局
        initDoctorView();//初始化医生列表视图
		// Runs after the layout is set, so the submit label can show a seeded count.
		initAddCount();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
     * 全屏布局，内容延伸至状态栏下方
     */
    private void hideSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/**
	 * 初始化搜索视图
	 */
	private void initSearView(){
		// Built from onCreateOptionsMenu and opened at once, so the user can type without first
		// tapping a search icon.
		MaterialSearchView searchView=(MaterialSearchView) findViewById(R.id.search_view);
		searchView.setBackIcon(getDrawable(R.mipmap.ic_search));
        searchView.showSearch();
		searchView.setVisibility(View.VISIBLE);
		searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
				// Each change takes a new sequence number before any work, so even clearing the
				// text makes older replies stale. Example: typing "a" then "ab" sends requests 1
				// and 2; if reply 1 arrives after searchSeq has become 2, MyHandler drops it.
				final int seq = ++searchSeq;
				// Empty text hides the loader and empties the list instead of querying.
				if(CommonUtil.empty(newText)){
					stopLoading();
					RecyclerView recyclerView=(RecyclerView)findViewById(R.id.inGroups);
					recyclerView.setAdapter(null);
				}
				if(!CommonUtil.empty(newText)) {
					startLoading();
					// The network call runs off the UI thread; the reply goes to MyHandler with
					// category 1 and this request's number in arg1.
					new Thread(new Runnable() {
						@Override
						public void run() {
							SendMessage sendMessage = new SendMessage();
							sendMessage.setCategory(1);
							sendMessage.setJsonString(HttpJob.querySearch(job.getId(), newText));
							Message msg = new Message();
							msg.obj = sendMessage;
							msg.arg1 = seq;
							myHandler.sendMessage(msg);
						}
					}).start();
				}
				return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
	}

	@SuppressLint("SetTextI18n")
	private void initAddCount(){
		// Leaves the label's layout text untouched while nothing is picked.
		if(addJob==null || addJob.isEmpty()){return;}
		TextView textView=(TextView)findViewById(R.id.tv_submit);
		textView.setText("确定("+addJob.size()+")");
	}

	/**
	 * Appends the job and refreshes the count on the submit label; selectJobDel undoes it by id.
	 */
	@SuppressLint("SetTextI18n")
	public void selectJobAdd(Job job){
		addJob.add(job);
		TextView textView=(TextView)findViewById(R.id.tv_submit);
		textView.setText("确定("+addJob.size()+")");
	}

	/**
	 * Finds the first pick with a matching id; if none matches, i ends equal to the size and
	 * nothing changes. Example: with picks of id 5 and 8, deleting 8 stops at i=1, removes it, and
	 * the label becomes 确定(1).
	 */
	@SuppressLint("SetTextI18n")
	public void selectJobDel(Job job){
		int i=0;
		for (Job j:addJob) {
			if(j.getId()==job.getId()){
				break;
			}
			i++;
		}
		if(i>=addJob.size()){return;}
		addJob.remove(i);
		TextView textView=(TextView)findViewById(R.id.tv_submit);
		textView.setText("确定("+addJob.size()+")");
	}
	/**
	 * 初始化医生列表视图
	 */
	private void initDoctorView(){
		// Sets up only the list's layout; the list stays empty until layoutDoctorView attaches an
		// adapter for a search reply.
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.inGroups);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ContextUtil.getContext());
		((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
		((LinearLayoutManager) layoutManager).setReverseLayout(false);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(
				new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

	}

	/**
	 * 构造群成员视图
	 * @param jsonString 输入字符串
	 */
	private void layoutDoctorView(final String jsonString){
		// Hides the loader first, so each exit below leaves it hidden.
		stopLoading();
		if(CommonUtil.empty(jsonString)){
			showDialog("请检查网络链接情况");
			return;
		}
		if(jsonString.contains("ERROR")){
			showDialog("参数错误，请联系工程师");
			return;
		}
		List<Job>jobList= JsonStringUtil.jobsFromJsonString(jsonString);
		if(jobList==null){
			showDialog("获取数据失败");
			return;
		}
		// An empty result, or one whose first entry has id -1, returns silently and keeps whatever
		// list was shown before.
		if(jobList.size()==0 || jobList.get(0).getId()==-1){return;}
		String addGroupJobJsonString= (String) getIntent().
				getSerializableExtra("addGroupJob");
		// The existing members come from the addGroupJob extra, which is reread on each reply.
		List<GroupJob> addGroupJob= JsonStringUtil.groupJobsFromJsonString(addGroupJobJsonString);

		// Only when extending an existing group, results that match an active member are dropped;
		// members that are not active can be picked again. Example: results with ids 3 and 7 and
		// an active member 7 leave only 3.
		if(group!=null) {
			Iterator jobEntityIterator = jobList.iterator();
			while (jobEntityIterator.hasNext()) {
				Job job = (Job) jobEntityIterator.next();
				if(addGroupJob!=null) {
					for (GroupJob groupJob : addGroupJob) {
						if (job.getId() == groupJob.getJob().getId()&& groupJob.isActived()) {
							jobEntityIterator.remove();
						}
					}
				}
			}
		}

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.inGroups);
		// A new adapter is built for each reply and given the same addJob list, so picks from
		// earlier searches carry into this one.
		DocGroupAddAdapter infoAdapter = new DocGroupAddAdapter(
				this, R.layout.adapter_group_add,jobList,addJob);
		infoAdapter.setMonItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
			}
		});
		recyclerView.setAdapter(infoAdapter);
	}

	/**
	 * 显示对话框
	 * @param s 输入字符串
	 */
	private void showDialog(String s){
		PromptDialog promptDialog=new PromptDialog(
				DocGroupAddActivity.this,R.style.transparentFrameWindowStyle,s);
		// A reply can arrive after finish, so the dialog is shown only while the activity is not
		// finishing.
		if (!DocGroupAddActivity.this.isFinishing()) {
			promptDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The search view is wired here, so queries can start only once the options menu exists.
		initSearView();
		return true;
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
				// Home takes the picks along only for a new group; for an existing group it
				// returns with job and group alone, and the picks are dropped.
				if(group==null) {
					Intent intent = new Intent(DocGroupAddActivity.this, DocGroupInitialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Bundle bundle = new Bundle();
					bundle.putSerializable("job", job);
					bundle.putSerializable("addJob",JsonStringUtil.toJsonString(addJob));
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(0, 0);
					DocGroupAddActivity.this.finish();
				}else{
					Intent intent = new Intent(DocGroupAddActivity.this, Doc2DocGroupSetActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Bundle bundle = new Bundle();
					bundle.putSerializable("job", job);
					bundle.putSerializable("group",group);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(0, 0);
					DocGroupAddActivity.this.finish();
				}
				break;
			case R.id.add:
				// The add item acts only for a new group; otherwise it falls through to the
				// default handling.
				if(group==null) {
					Intent intent = new Intent(DocGroupAddActivity.this, DocGroupInitialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Bundle bundle = new Bundle();
					bundle.putSerializable("job", job);
					bundle.putSerializable("addJob",JsonStringUtil.toJsonString(addJob));
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(0, 0);
					DocGroupAddActivity.this.finish();
				}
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back mirrors the home button and consumes the key, so the default back handling does not
        // also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(group==null) {
				Intent intent = new Intent(DocGroupAddActivity.this, DocGroupInitialActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Bundle bundle = new Bundle();
				bundle.putSerializable("job", job);
				bundle.putSerializable("addJob", JsonStringUtil.toJsonString(addJob));
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(0, 0);
				DocGroupAddActivity.this.finish();
			}else{
				Intent intent = new Intent(DocGroupAddActivity.this, Doc2DocGroupSetActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Bundle bundle = new Bundle();
				bundle.putSerializable("job", job);
				bundle.putSerializable("group",group);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(0, 0);
				DocGroupAddActivity.this.finish();
			}
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * 点击事件处理
	 * @param v 视图
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.tv_submit:
				// Nothing is sent when CommonUtil.empty reports the pick count as empty.
				if(CommonUtil.empty(addJob.size())){
					showDialog("未选择人员");
					return;
				}
				if(group==null) {
					Intent intent = new Intent(DocGroupAddActivity.this, DocGroupInitialActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					Bundle bundle = new Bundle();
					bundle.putSerializable("job", job);
					bundle.putSerializable("addJob",JsonStringUtil.toJsonString(addJob));
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(0, 0);
					DocGroupAddActivity.this.finish();
				}else{
					// Only ids go to the server; the loop's local variable named group shadows the
					// field inside the loop, while the thread below uses the field.
					final List<InGroup>inGroupList=new ArrayList<>();
					for(Job job:addJob){
						InGroup group=new InGroup();
						group.setId(job.getId());
						inGroupList.add(group);
					}
					startLoading();
					final String inGroupJsonString= JsonStringUtil.toJsonString(inGroupList);
					// The add request runs off the UI thread and replies with category 2; its arg1
					// is left at 0 because only search replies are checked for staleness.
					new Thread(new Runnable() {
						@Override
						public void run() {
							SendMessage sendMessage=new SendMessage();
							sendMessage.setCategory(2);
							sendMessage.setJsonString(
									HttpGroupJob.add(job,group,inGroupJsonString));
							Message message=new Message();
							message.obj=sendMessage;
							myHandler.sendMessage(message);
						}
					}).start();
				}
				break;
		}
	}

	/**
	 * Holds the activity weakly so a pending reply does not keep a closed screen alive; a reply
	 * that arrives after the activity is collected is ignored.
	 */
	static class MyHandler extends Handler{
		private WeakReference<DocGroupAddActivity> mActivity;
		MyHandler(DocGroupAddActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DocGroupAddActivity activity= mActivity.get();
			if(activity==null){
				return;
			}
			SendMessage sendMessage=(SendMessage)msg.obj;
			String jsonString=sendMessage.getJsonString();
			// Stale search replies are dropped before any dialog, so only the latest query can
			// report errors or fill the list.
			if(sendMessage.getCategory()==1 && msg.arg1!=activity.searchSeq){
				return;
			}
			// Network availability is checked when the reply arrives, not before sending.
			if(!Common.isHavaAvailableNetWork(
					activity.getApplicationContext())){
				activity.showDialog("请检查网络链接情况");
				activity.stopLoading();
				return;
			}
			if(CommonUtil.empty(jsonString)){
				activity.showDialog("请检查网络链接情况");
				activity.stopLoading();
				return;
			}
			// A WRONG_TOKEN reply logs the user out and asks them to sign in again.
			if(jsonString.equals("WRONG_TOKEN")){
				JwtUtil.logout(activity.getApplicationContext());
				activity.showDialog("请重新登录");
				activity.stopLoading();
				return;
			}
			// An ERROR reply only hides the loader, with no prompt, so layoutDoctorView's own
			// ERROR prompt is never reached through this handler.
			if(jsonString.contains("ERROR")){
				activity.stopLoading();
				return;
			}

			switch (sendMessage.getCategory()) {
				case 1:
					activity.stopLoading();
					activity.layoutDoctorView(jsonString);
					break;
				// Success is judged by whether the reply parses as a list of group members; either
				// way the screen returns to Doc2DocGroupSetActivity with job and group.
				case 2:
					List<GroupJob> groupJobList =
							JsonStringUtil.groupJobsFromJsonString(jsonString);
					if (groupJobList != null) {
						Toast.makeText(activity, "添加成功", Toast.LENGTH_LONG).show();

						Intent intent = new Intent(activity, Doc2DocGroupSetActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						Bundle bundle = new Bundle();
						bundle.putSerializable("job", activity.job);
						bundle.putSerializable("group", activity.group);
						intent.putExtras(bundle);
						activity.startActivity(intent);
						activity.overridePendingTransition(0, 0);
						activity.finish();
					} else {
						Toast.makeText(activity, "添加失败!", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(activity, Doc2DocGroupSetActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						Bundle bundle = new Bundle();
						bundle.putSerializable("job", activity.job);
						bundle.putSerializable("group", activity.group);
						intent.putExtras(bundle);
						activity.startActivity(intent);
						activity.overridePendingTransition(0, 0);
						activity.finish();
					}
					break;
			}
		}
	}

	/**
	 * Shows the loading overlay before each request; stopLoading hides it on search replies,
	 * failed replies and cleared queries.
	 */
	private void startLoading(){
		findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
	}

	private void stopLoading(){
		findViewById(R.id.ll_load).setVisibility(View.GONE);
	}
}

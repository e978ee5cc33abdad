/*
 * Shows the consultation message list for the job passed in the intent: one group of rows at the
 * top and a sorted group below, merged with locally saved unsent chat drafts. Each reload in
 * initial() first lays out the two cached records, step 1 and step 0, when both exist. It then
 * runs two server queries one after the other on worker threads: the first reply is saved as step
 * 1 and starts the second, whose reply is saved as step 0 and redraws the list. Worker threads
 * report back through MyHandler on the main thread, tagged with a SendMessage category: 1 or 2 for
 * the two replies, 3 for a reload request from the push service. Tapping a row marks it read in
 * the cache and opens a direct or group chat, then finishes this screen.
 */
package net.syvovia.medical.wz.activity.doctor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.meizu.cloud.pushsdk.PushManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.syvovia.medical.wz.activity.R;
import net.syvovia.medical.wz.activity.service.DocConsulationMessageMainInterface;
import net.syvovia.medical.wz.activity.service.PushNotificationService;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.other.SendMessage;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.MobileTypeUtil;
import net.syvovia.medical.wz.common.adapter.DocConsulationIndexAdapter;
import net.syvovia.medical.wz.common.dao.DaoCdDraftMessage;
import net.syvovia.medical.wz.common.dao.DaoCdJobJson;
import net.syvovia.medical.wz.common.myInterface.OnItemClickListener;
import net.syvovia.medical.wz.common.overide.ComparatorMessageOverid;
import net.syvovia.medical.wz.common.overide.PromptDialog;
import net.syvovia.medical.wz.common.util.CommonUtil;
import net.syvovia.medical.wz.common.util.AudioRecoderUtils;
import net.syvovia.medical.wz.common.util.Common;
import net.syvovia.medical.wz.common.util.JsonStringUtil;
import net.syvovia.medical.wz.common.util.JwtUtil;
import net.syvovia.medical.wz.http.HttpConsulation;
import net.syvovia.medical.wz.http.HttpMsg;

public class DocConsulationActivity extends AppCompatActivity implements OnItemClickListener {
	/**
	 * Read from the "job" intent extra in onCreate; every cache key and server query uses its id,
	 * so the extra must be present.
	 */
	private Job job;
	/**
	 * msgs holds the step-0 list and newMsgs the step-1 list; either may be a one-element list
	 * holding a Msg(-1) placeholder that stands for no messages.
	 */
	private List<Msg> msgs, newMsgs;
	/**
	 * Built in the field initializer, so it is bound to the main thread's looper and every
	 * handleMessage call runs on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler(this);
	/**
	 * Rebuilt from scratch by each layout() call. It is the list the adapter shows and the list
	 * onItemClick indexes into.
	 */
	private List<Msg> showMessages;
	/**
	 * isCanLoadMoreMessage gates the older-message fetch in the scroll listener, and category 1
	 * sets it back to true; isScrollDown records the last clear scroll direction.
	 */
	private boolean isCanLoadMoreMessage = true, isScrollDown = false;
	/**
	 * Set in onDestroy so that replies from worker threads arriving afterwards are dropped by
	 * MyHandler instead of touching dead views.
	 */
	private boolean mDestroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doc_consulation);
		job = (Job) getIntent().getSerializableExtra("job");
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("会诊");
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		}

		// Runs before initView so the content is laid out under the status bar from the first
		// frame.
		hideSystemUI();
		// Stops any playback left running on the shared static player before this screen builds
		// its list.
		stopvoice();
		initView();
	}
	private void stopvoice() {
		if (AudioRecoderUtils.player != null) {
			try {
				// reset() can throw if the player is in a bad state. That failure is only logged,
				// so release() and clearing the shared field still run.
				AudioRecoderUtils.player.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
			AudioRecoderUtils.player.release();
			AudioRecoderUtils.player = null;
		}
	}
	@Override
	protected void onDestroy() {
		mDestroyed = true;
		if (myHandler != null) {
			// A null token removes every pending message and callback, so queued replies are not
			// delivered after destruction.
			myHandler.removeCallbacksAndMessages(null);
			myHandler.removeCallbacks(null);
		}
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the callback so the push service stops sending refresh requests while this
		// screen is in the background.
		PushNotificationService.isConsulationMessageMainForeground = false;
		PushNotificationService.docConsulationMessageMainInterface = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushNotificationService.isConsulationMessageMainForeground = true;
		// While this screen is in the foreground, the push service can call this back. A true flag
		// posts a category-3 message, and MyHandler turns it into a full initial() reload on the
		// main thread.
		PushNotificationService.docConsulationMessageMainInterface = new DocConsulationMessageMainInterface() {
			@Override
			public void callBackRefreshMessage(boolean isShowMessage) {
				if (isShowMessage) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							SendMessage sendMessage = new SendMessage();
							Message m = new Message();
							sendMessage.setCategory(3);// 3需要刷新界面时
							m.obj = sendMessage;
							myHandler.sendMessage(m);
						}
					}).start();
				}
			}
		};
		// Reloads on every resume, not only on the first create, so returning from a chat shows
		// fresh data.
		initial();

		// Clears pending notifications while the screen is visible. Types 1 and 3 use the matching
		// push SDK's own clear call, types 0 and 2 cancel every notification through the system
		// NotificationManager, and any other value does nothing.
		switch (MobileTypeUtil.getMobileType()) {
			case 1:
				MiPushClient.clearNotification(ContextUtil.getContext());
				break;
			case 3:
				PushManager.clearNotification(ContextUtil.getContext());
				PushManager.checkNotificationMessage(ContextUtil.getContext());
				break;
			case 0:
				NotificationManager notificationManager2 = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				if (null != notificationManager2)
					notificationManager2.cancelAll();
				break;
			case 2:
				NotificationManager notificationManager3 = (NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);
				if (null != notificationManager3)
					notificationManager3.cancelAll();
				break;
			default:
				break;

		}
	}

	private void loadData() {
		// 读取草稿消息
		CdJobJson conversation = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_consulation, job.getId(), 0, 0, 1);
		// 读取缓存消息
		CdJobJson oldConverstion = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_consulation, job.getId(), 0, 0,
				0);
		// Both cached records must exist with JSON before anything is drawn from the cache. With
		// either one missing, the list stays empty until the server replies arrive.
		if (conversation != null && conversation.getJsonString() != null && oldConverstion != null
				&& oldConverstion.getJsonString() != null) {
			msgs = JsonStringUtil.msgsFromJsonString(oldConverstion.getJsonString());// 获取的消息
			newMsgs = JsonStringUtil.msgsFromJsonString(conversation.getJsonString());// 草稿消息
			// A list that fails to parse is replaced by a Msg(-1) placeholder, which layout()
			// treats as an empty section.
			if (msgs == null) {
				msgs = new ArrayList<>();
				Msg msg = new Msg(-1);
				msgs.add(msg);
			}
			if (newMsgs == null) {
				newMsgs = new ArrayList<>();
				Msg msg = new Msg(-1);
				newMsgs.add(msg);
			}
			layout(newMsgs, msgs);
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so queued messages from worker
	 * threads do not keep a closed activity alive.
	 */
	static class MyHandler extends Handler {
		private WeakReference<DocConsulationActivity> mActivity;

		MyHandler(DocConsulationActivity activity) {
			mActivity = new WeakReference<DocConsulationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DocConsulationActivity activity = mActivity.get();
			if (activity == null || activity.mDestroyed) {
				return;
			}
			SendMessage sendMessage = (SendMessage) msg.obj;
			String jsonString = sendMessage.getJsonString();
			// Category 3 comes from the push callback and carries no reply: it reloads both the
			// cache and the server.
			if (sendMessage.getCategory() == 3) {
				activity.initial();
				return;
			}
			// Failure checks run in order: no network, empty reply, "WRONG_TOKEN" (which also logs
			// the user out), then any reply containing the text ERROR anywhere. Each shows a
			// dialog, hides the spinner and ends the reload chain, so the second query does not
			// run.
			if (!Common.isHavaAvailableNetWork(activity.getApplicationContext())) {
				activity.showDialog("请检查网络链接情况");
				activity.stopLoading();
			} else if (CommonUtil.empty(jsonString)) {
				activity.showDialog("请检查网络链接情况");
				activity.stopLoading();
			} else if (jsonString.equals("WRONG_TOKEN")) {
				JwtUtil.logout(activity.getApplicationContext());
				activity.showDialog("请重新登录");
				activity.stopLoading();
			} else if (jsonString.equals("ERROR") || jsonString.contains("ERROR")) {
				activity.stopLoading();
				activity.showDialog("获取信息失败");
			} else {
				super.handleMessage(msg);
				switch (sendMessage.getCategory()) {
				// The first reply is parsed into newMsgs and cached as step 1. initial2() then
				// starts the second query, so the list is only redrawn once both replies are in.
				case 1:
					activity.isCanLoadMoreMessage = true;
					// 有草稿消息
					activity.newMsgs = JsonStringUtil.msgsFromJsonString(jsonString);
					// 放到本地
					CdJobJson cjj = new CdJobJson();
					cjj.setScene(CommonUtil.scene_main_doc_consulation);
					cjj.setJob_id(activity.job.getId());
					cjj.setJsonString(jsonString);
					cjj.setStep(1);// 保存为草稿，仅用于显示。
					cjj.setChatToId(0);
					DaoCdJobJson.updateOrSave(cjj);

					activity.initial2();
					break;
				// Used both by the second reload query and by the scroll listener's fetch; either
				// way the reply replaces the step-0 cache and the list is rebuilt.
				case 2:
					// 获取已发送的消息
					activity.msgs = JsonStringUtil.msgsFromJsonString(jsonString);
					// 放到本地
					CdJobJson oldCdJobJson = new CdJobJson();
					oldCdJobJson.setScene(CommonUtil.scene_main_doc_consulation);
					oldCdJobJson.setJob_id(activity.job.getId());
					oldCdJobJson.setJsonString(jsonString);
					oldCdJobJson.setStep(0);// 非草稿
					oldCdJobJson.setGroupChat(0);
					oldCdJobJson.setChatToId(0);
					DaoCdJobJson.updateOrSave(oldCdJobJson);
					// Missing or unparsable lists become Msg(-1) placeholders, because layout()
					// reads element 0 of both lists.
					if (activity.newMsgs == null) {
						activity.newMsgs = new ArrayList<>();
						activity.newMsgs.add(new Msg(-1));
					}
					if (activity.msgs == null) {
						activity.msgs = new ArrayList<>();
						activity.msgs.add(new Msg(-1));
					}
					activity.layout(activity.newMsgs, activity.msgs);
					break;
				default:
					break;
				}
			}
		}
	}

	private void hideSystemUI() {
		View decorView = getWindow().getDecorView();
		// Lays the content out as if the status bar were hidden, with stable insets, while the bar
		// itself stays visible.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
	}

	/**
	 * Sets up only the layout manager, animator and dividers; the adapter is attached later by
	 * initMsgListView after each layout.
	 */
	private void initView() {
		RecyclerView msgList = (RecyclerView) findViewById(R.id.msgList);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DocConsulationActivity.this.getApplicationContext());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		linearLayoutManager.setReverseLayout(false);
		msgList.setHasFixedSize(true);
		msgList.setLayoutManager(linearLayoutManager);
		msgList.setItemAnimator(new DefaultItemAnimator());
		msgList.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));
	}

	private void initial() {

		// Shows the cached lists first, if any, so the screen is not blank while the network query
		// runs.
		loadData();
		// 从服务器获取消息
		startLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				SendMessage sendMessage = new SendMessage();
				Message message = new Message();

				// The reply goes to MyHandler as category 1; a null or empty reply is caught there
				// by the empty check.
				String lastMessageId = HttpConsulation.queryNew(job.getId());
				sendMessage.setJsonString(lastMessageId);
				sendMessage.setCategory(1);
				message.obj = sendMessage;
				myHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * Called only from the category 1 branch, so the second query always runs after the first
	 * reply has been cached.
	 */
	private void initial2() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SendMessage sendMessage = new SendMessage();
				Message message = new Message();

				String conversation = HttpConsulation.queryOld(job.getId());
				sendMessage.setJsonString(conversation);
				sendMessage.setCategory(2);
				message.obj = sendMessage;
				myHandler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * fixedIndex is the number of leading rows that came from the step-1 list and is passed to the
	 * adapter. A new adapter is built on every layout.
	 */
	private void initMsgListView(int fixedIndex) {
		final RecyclerView msgList = (RecyclerView) findViewById(R.id.msgList);
		DocConsulationIndexAdapter mAdapter = new DocConsulationIndexAdapter(DocConsulationActivity.this,
				R.layout.adapter_consulation_index, showMessages, job, fixedIndex);
		mAdapter.setMonItemClickListener(DocConsulationActivity.this);
		msgList.setAdapter(mAdapter);
		// Removing before adding keeps exactly one registration even though this runs on every
		// redraw.
		msgList.removeOnScrollListener(lvMessageDiaScrollListener);
		msgList.addOnScrollListener(lvMessageDiaScrollListener);
		stopLoading();
	}

	private int lastIndex;

	@Override
	public void onItemClick(View view, int position) {
		// Example: a direct message (groupChat 0) with received 0 is unread. Tapping it rewrites
		// its copy in the step-1 cache with received 1; a group message with received 1 is
		// rewritten with 0.
		final Msg msgItem = showMessages.get(position);
		// Unread rows are a direct message with received 0, or a group message with received 1.
		// Only the cached step-1 copy is marked read; direct messages get 1 and group messages
		// get 0.
		if ((msgItem.getReceived() == 0 && msgItem.getGroupChat() == 0)
				|| (msgItem.getReceived() == 1 && msgItem.getGroupChat() == 1)) {
			CdJobJson cdJobJson = DaoCdJobJson.getCdJobJson(CommonUtil.scene_main_doc_consulation, job.getId(), 0, 0, 1);
			if (null != cdJobJson) {
				// Matching is by message id across the whole cached list, so each cached entry
				// with the tapped id is updated; unparsable JSON becomes an empty list and is
				// saved back as such.
				List<Msg> msgs = JsonStringUtil.msgsFromJsonString(cdJobJson.getJsonString());
				if (null == msgs) {
					msgs = new ArrayList<>();
				}
				for (Msg msg : msgs) {
					if (msg.getId() == msgItem.getId()) {
						if (0 == msgItem.getGroupChat()) {// 不是群组消息已读
							msg.setReceived(1);
						} else {
							msg.setReceived(0);
						}
					}
				}
				String newJsonString = JsonStringUtil.toJsonString(msgs);
				CdJobJson newCdJobJson = new CdJobJson();
				newCdJobJson.setScene(CommonUtil.scene_main_doc_consulation);
				newCdJobJson.setJob_id(job.getId());
				newCdJobJson.setJsonString(newJsonString);
				newCdJobJson.setStep(1);
				newCdJobJson.setChatToId(0);
				DaoCdJobJson.updateOrSave(newCdJobJson);
			}
		}
		// Rows without both a sender and a receiver, such as a draft whose sender was never set,
		// stay on this screen when tapped.
		if (msgItem.getJobReceived() != null && msgItem.getJobSend() != null) {
			Job receiver;
			// The counterpart shown in the chat is the sender when it has a name, otherwise the
			// receiver.
			if (msgItem.getJobSend() != null && msgItem.getJobSend().getName() != null) {
				receiver = msgItem.getJobSend();
			} else {
				receiver = msgItem.getJobReceived();
			}

			Intent intent = null;
			Bundle bundle = new Bundle();
			bundle.putSerializable("job", job);
			bundle.putSerializable("doc2UserJobReceived", receiver);
			bundle.putSerializable("backtype", "DocConnectionActivity");

			intent = new Intent(this, Doc2DocChatActivity.class);

			// Group rows replace the direct-chat intent and also pass the group; both kinds
			// receive this job and the chosen counterpart.
			if (msgItem.isGroupMsg()) {
				// 跳转到群聊会话界面
				intent = new Intent(this, DocConsulationChatActivity.class);
				bundle.putSerializable("group", msgItem.getGroup());
			}

			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 加载menu布局
		getMenuInflater().inflate(R.menu.menu_consulation_item, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void showDialog(String msg) {
		PromptDialog myPromptDialog = new PromptDialog(DocConsulationActivity.this, R.style.transparentFrameWindowStyle,
				msg);
		// The dialog is shown only while the activity is not finishing, since a dialog cannot be
		// attached to a closing window.
		if (!(DocConsulationActivity.this).isFinishing()) {
			myPromptDialog.show();
		}
	}

	/**
	 * Despite the parameter names, layout() passes its top rows as oldMsgs and the sorted rows as
	 * newMsgs. It must run after layout() has assigned a fresh showMessages, which this method
	 * fills.
	 */
	private void addErrorMessage(List<Msg> oldMsgs, List<Msg> newMsgs) {
		List<Msg> newDraftMessages = DaoCdDraftMessage.getAll(job, CommonUtil.scene_chat_doc_consulation);// 聊天界面发送消息失败保存到新的地方
		if (null == newDraftMessages) {
			newDraftMessages = new ArrayList<>();
		}
		List<Msg> needDelete = new ArrayList<>();
		// 替换掉showMsgs中的Msg
		for (Msg oldmsg : oldMsgs) {
			for (Msg newDraftMessage : newDraftMessages) {// 判断是是否有草稿
				// A draft matches a row when both have the same nonzero receiver job id, or the
				// same nonzero group id.
				if (((oldmsg.getJobReceived().getId() != 0)
						&& (oldmsg.getJobReceived().getId() == newDraftMessage.getJobReceived().getId()))
						|| ((oldmsg.getGroup().getId() != 0)
								&& (oldmsg.getGroup().getId() == newDraftMessage.getGroup().getId()))) {// 草稿的收件人和消息中的收件人相同
					// Example: a row to receiver 7 at time 1500 and a draft to 7 at time 2000
					// gives the row the draft's content, url, attachment, received flag and time
					// 2000. With a draft time of 1000 the row stays unchanged, but the draft is
					// still removed below.
					if (newDraftMessage.getTime().getTime() > oldmsg.getTime().getTime()) {// 草稿时间戳大于原消息
						oldmsg.setUrl(newDraftMessage.getUrl());
						oldmsg.setAttachment(newDraftMessage.getAttachment());
						oldmsg.setReceived(newDraftMessage.getReceived());
						oldmsg.setContent(newDraftMessage.getContent());
						oldmsg.setTime(newDraftMessage.getTime());
					}
					needDelete.add(newDraftMessage);
				}
			}
		}
		for (Msg newmsg : newMsgs) {
			for (Msg newDraftMessage : newDraftMessages) {// 判断是是否有草稿
				if (((newmsg.getJobReceived().getId() != 0)
						&& (newmsg.getJobReceived().getId() == newDraftMessage.getJobReceived().getId()))
						|| ((newmsg.getGroup().getId() != 0)
								&& (newmsg.getGroup().getId() == newDraftMessage.getGroup().getId()))) {// 草稿的收件人和消息中的收件人相同
					if (newDraftMessage.getTime().getTime() > newmsg.getTime().getTime()) {// 草稿时间戳大于原消息
						newmsg.setUrl(newDraftMessage.getUrl());
						newmsg.setAttachment(newDraftMessage.getAttachment());
						newmsg.setReceived(newDraftMessage.getReceived());
						newmsg.setContent(newDraftMessage.getContent());
						newmsg.setTime(newDraftMessage.getTime());
					}
					needDelete.add(newDraftMessage);
				}
			}
		}
		// A draft matched in both loops is added twice; removeAll drops every equal entry, so that
		// does no harm. Drafts left over become rows of their own.
		newDraftMessages.removeAll(needDelete);
		SharedPreferences sharedPreferences = getSharedPreferences("NamePwd", Context.MODE_PRIVATE);
		for (Msg msg : newDraftMessages) {
			if (msg.getGroupChat() == 0) {
				Job job = msg.getJobReceived();
				// Unmatched direct drafts get a display name from the "NamePwd" preferences under
				// "<id>_contact", falling back to a default label. The same job becomes the sender
				// so that the row shows that name.
				job.setName(sharedPreferences.getString(job.getId() + "_contact", "对象"));
				msg.setJobReceived(job);
				msg.setJobSend(job);// 发出去的消息在界面上显示名称
			}
		}
		// The lower section plus leftover drafts is sorted with the comparator and then reversed.
		// The top rows are then inserted ahead in their own order, so they fill the first
		// fixedIndex positions.
		this.showMessages.addAll(newMsgs);
		this.showMessages.addAll(newDraftMessages);
		ComparatorMessageOverid comparator = new ComparatorMessageOverid();
		Collections.sort(this.showMessages, comparator);
		Collections.reverse(this.showMessages);
		this.showMessages.addAll(0, oldMsgs);
	}

	// 布局会诊页面
	private void layout(List<Msg> newMessages, List<Msg> oldMessages) {
		// Empty lists become one-element placeholder lists, so the element-0 checks below never
		// run on an empty list.
		if (newMessages.isEmpty()) {
			newMessages = Collections.singletonList(new Msg(-1));
		}
		if (oldMessages.isEmpty()) {
			oldMessages = Collections.singletonList(new Msg(-1));
		}
		if (!newMessages.isEmpty() && !oldMessages.isEmpty()) {
			List<Msg> excratedMessage = oldMessages;
			// Overlap is removed only when both sections hold real messages; Common.delSameMessage
			// returns the step-0 list without those already in the step-1 list.
			if (newMessages.get(0).getId() != -1 && oldMessages.get(0).getId() != -1) {
				excratedMessage = Common.delSameMessage(newMessages, oldMessages);// 排除已获取消息
			}
			if (newMessages.get(0).getId() == -1) {
				newMessages = new ArrayList<>();
			}
			if (oldMessages.get(0).getId() == -1) {
				excratedMessage = new ArrayList<>();
			}
			// Taken after a placeholder step-1 list has been emptied. Example: a placeholder gives
			// 0 top rows, and three real new messages give a fixedIndex of 3.
			int fixedIndex = newMessages.size();
			this.showMessages = new ArrayList<>();
			// In rows where this job is the receiver, the receiver is replaced by the sender, so
			// each row names the other party.
			for (Msg msg : excratedMessage) {// 排除错误的
				if (msg.getId() != -1 && msg.getJobReceived().getId() == job.getId()) {
					msg.setJobReceived(msg.getJobSend());
				}
			}
			for (Msg msg : newMessages) {// 排除错误的
				if (msg.getId() != -1 && msg.getJobReceived().getId() == job.getId()) {
					msg.setJobReceived(msg.getJobSend());
				}
			}
			addErrorMessage(newMessages, excratedMessage);
			initMsgListView(fixedIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case android.R.id.home:
			// 标题的返回键
			intent = new Intent(this, DocHomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// This second setFlags call replaces the flags set just before, so the home screen
			// starts as a new task that clears the old one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("job", job);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			break;
		// Each menu target gets the current job and this screen finishes, so going back from there
		// goes through the home screen.
		case R.id.groupchat:
			intent = new Intent(this, DocConsulationInitialActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle2 = new Bundle();
			bundle2.putSerializable("job", job);
			intent.putExtras(bundle2);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			break;
		case R.id.searchDoc:
			intent = new Intent(this, DocSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle1 = new Bundle();
			bundle1.putSerializable("job", job);
			intent.putExtras(bundle1);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The system back key follows the same path as the toolbar up button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 系统返回键
			Intent intent = new Intent(this, DocHomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Bundle bundle = new Bundle();
			bundle.putSerializable("job", job);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 显示加载动画
	private void startLoading() {
		findViewById(R.id.ll_load).setVisibility(View.VISIBLE);
	}

	// 关闭加载动画
	private void stopLoading() {
		findViewById(R.id.ll_load).setVisibility(View.GONE);
	}

	RecyclerView.OnScrollListener lvMessageDiaScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// Moves of 4 pixels or less keep the previous direction. Example: dy 10 sets
			// scroll-down, and a later dy of -3 leaves it set.
			if (Math.abs(dy) > 4) {
				isScrollDown = !(dy < 0);
			}
			RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
			if (layoutManager instanceof LinearLayoutManager) {
				lastIndex = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
				// Any step-0 list size other than 10 turns off loading more until the next
				// category 1 reply turns it back on.
				if (msgs.size() != 10) {
					isCanLoadMoreMessage = false;
				}
			}
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			// A fetch starts only when a drag begins, the last visible position equals the row
			// count, loading more is allowed and the last clear scroll was downward.
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING && lastIndex == showMessages.size() && isCanLoadMoreMessage
					&& isScrollDown) {
				// 从服务器获取更早以前的消息
				startLoading();
				new Thread(new Runnable() {
					@Override
					public void run() {
						SendMessage sendMessage = new SendMessage();
						Message message = new Message();
						// The reply is tagged category 2, so it replaces the step-0 cache and
						// triggers a full re-layout like the second reload query.
						String conversation = HttpMsg.queryAll(job.getId());
						sendMessage.setJsonString(conversation);
						sendMessage.setCategory(2);
						message.obj = sendMessage;
						myHandler.sendMessage(message);
					}
				}).start();
			}
		}
	};
}

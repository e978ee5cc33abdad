/*
 * Static data access for the greenDAO table that holds both drafts and messages, with one-to-one
 * and group variants. Rows with Draft 1 are per-conversation drafts, updated in place, while Draft
 * 0 rows are messages matched by time and content. GroupChat 0 or 1 separates one-to-one rows from
 * group rows. The static manager must be set through createSqlliteDaoManager before any other
 * call. Each query or write method catches any exception, logs it and starts LoginActivity as a
 * new task, returning null where a value is expected.
 */
package net.syvovia.medical.wz.common.dao;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.bean.Group;
import net.syvovia.medical.wz.bean.Job;
import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.sqllite.CdDraftMsgDao;
import net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 本地数据库操作类，草稿箱模块
 */
public class DaoCdDraftMessage {
	// 创建sql访问类
	private static SqlliteDaoManager sqlliteDaoManager;

	/**
	 * 获取草稿内容
	 * 
	 * @param jobSend_id
	 * @param Jobreceived_id
	 * @param type
	 * @return
	 */
	public static CdDraftMsg getDraft(int jobSend_id, int Jobreceived_id,
			int type) {
		// Conditions passed to where are ANDed, so the match is receiver, sender, scene, GroupChat
		// 0 and Draft 1. If several rows match, the first one the query returns wins, since no
		// ordering is applied.
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			queryBuilder.where(
					CdDraftMsgDao.Properties.JobReceived_id.eq(Jobreceived_id),
					queryBuilder.and(CdDraftMsgDao.Properties.GroupChat.eq(0),
							CdDraftMsgDao.Properties.JobSend_id.eq(jobSend_id),
							CdDraftMsgDao.Properties.Scene.eq(type),
							CdDraftMsgDao.Properties.Draft.eq(1)));
			List<CdDraftMsg> msgList = queryBuilder.list();
			if (msgList == null) {
				msgList = new ArrayList<CdDraftMsg>();
			}
			if (msgList.size() > 0) {
				return msgList.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			// A missing createSqlliteDaoManager call also lands here as a NullPointerException.
			// setFlags replaces the flag set and addFlags adds to it, so the intent carries both
			// flags. NEW_TASK lets startActivity work from a context that is not an Activity.
			Log.v("CdDraftMessage数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	/**
	 * 获取草稿内容 群聊
	 * 
	 * @param jobSend_id
	 * @param groupId
	 * @return
	 */
	public static CdDraftMsg getGroupDraft(int jobSend_id, int groupId) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// Group drafts are keyed by group id, GroupChat 1 and Draft 1 only; the jobSend_id
			// argument takes no part in the query.
			queryBuilder.where(
					CdDraftMsgDao.Properties.Group_id.eq(groupId),
					queryBuilder.and(CdDraftMsgDao.Properties.GroupChat
							.eq(1), CdDraftMsgDao.Properties.Draft.eq(1)));
			List<CdDraftMsg> msgList = queryBuilder.list();
			if (msgList == null) {
				msgList = new ArrayList<CdDraftMsg>();
			}
			if (msgList.size() > 0) {
				return msgList.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			Log.v("CdDraftMessage数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	/**
	 * 获取所有的草稿箱列表
	 * 
	 * @param jobReceived
	 * @return
	 */
	public static List<Msg> getAll(Job jobReceived,int type) {
		try {
			// Builds the draft list in two passes over CD_DRAFT_MSG, both filtered by sender id,
			// scene and non-empty content. The first pass takes group rows (GROUP_ID not 0), one
			// row per group. The second takes one-to-one rows (JOB_RECEIVED_ID not 0), one row per
			// receiver. Each pass is ordered by TIME, and group entries come first in the returned
			// list.
			String groupSql = "select * from (select * from CD_DRAFT_MSG ORDER BY TIME ) a "
					+ "where a.GROUP_ID!=0 and a.CONTENT!='' and a.JOB_SEND_ID=? and SCENE=? "
					+ "group by GROUP_ID " + "ORDER BY TIME";
			Cursor groupCursor = sqlliteDaoManager
					.getSession()
					.getDatabase()
					.rawQuery(groupSql,
							new String[] { jobReceived.getId() + "", type + "" });
			List<Msg> applicationList = new ArrayList<Msg>();
			while (groupCursor.moveToNext()) {
				Msg message = new Msg();
				Date date = new Date();
				// Each row is copied into a Msg. TIME is read as epoch milliseconds. Sender,
				// receiver and group become Job and Group objects carrying only their ids, and the
				// SENT column goes into the message's received value.
				date.setTime(groupCursor.getLong(groupCursor
						.getColumnIndex("TIME")));
				message.setTime(date);
				Job job = new Job();
				job.setId(groupCursor.getInt(groupCursor
						.getColumnIndex("JOB_SEND_ID")));
				message.setJobSend(job);
				Job job1 = new Job();
				job1.setId(groupCursor.getInt(groupCursor
						.getColumnIndex("JOB_RECEIVED_ID")));
				message.setJobReceived(job1);
				message.setContent(groupCursor.getString(groupCursor
						.getColumnIndex("CONTENT")));
				message.setAttachment(groupCursor.getInt(groupCursor
						.getColumnIndex("ATTACHMENT")));
				message.setUrl(groupCursor.getString(groupCursor
						.getColumnIndex("URL")));
				message.setReceived(groupCursor.getInt(groupCursor
						.getColumnIndex("SENT")));
				message.setGroupChat(groupCursor.getInt(groupCursor
						.getColumnIndex("GROUP_CHAT")));
				Group group = new Group();
				group.setId(groupCursor.getInt(groupCursor
						.getColumnIndex("GROUP_ID")));
				message.setGroup(group);
				applicationList.add(message);
			}
			groupCursor.close();

			String sql = "select * from (select * from CD_DRAFT_MSG ORDER BY TIME ) a "
					+ "where a.JOB_RECEIVED_ID!=0 and a.CONTENT!='' and a.JOB_SEND_ID=? and SCENE=? "
					+ "group by JOB_RECEIVED_ID " + "ORDER BY TIME";
			Cursor cursor = sqlliteDaoManager
					.getSession()
					.getDatabase()
					.rawQuery(sql,
							new String[] { jobReceived.getId() + "", type + "" });
			while (cursor.moveToNext()) {
				Msg message = new Msg();
				Date date = new Date();
				date.setTime(cursor.getLong(cursor.getColumnIndex("TIME")));
				message.setTime(date);
				Job job = new Job();
				job.setId(cursor.getInt(cursor.getColumnIndex("JOB_SEND_ID")));
				message.setJobSend(job);
				
				Job job1 = new Job();
				job1.setId(cursor.getInt(cursor.getColumnIndex("JOB_RECEIVED_ID")));
				message.setJobReceived(job1);
				message.setContent(cursor.getString(cursor
						.getColumnIndex("CONTENT")));
				message.setAttachment(cursor.getInt(cursor
						.getColumnIndex("ATTACHMENT")));
				message.setUrl(cursor.getString(cursor.getColumnIndex("URL")));
				message.setReceived(cursor.getInt(cursor.getColumnIndex("SENT")));
				message.setGroupChat(cursor.getInt(cursor.getColumnIndex("GROUP_CHAT")));
				Group group = new Group();
				group.setId(cursor.getInt(cursor
						.getColumnIndex("GROUP_ID")));
				message.setGroup(group);

				applicationList.add(message);
			}
			cursor.close();
			// An empty list when no drafts match; null only after an exception.
			return applicationList;
		} catch (Exception e) {
			Log.v("CdDraftMessage数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	/**
	 * 获取草稿以外的所有消息列表
	 * 
	 * @param jobSend_id
	 * @return
	 */
	public static List<CdDraftMsg> getCdDraftMessage(int jobSend_id,
			int jobRecived_id, int scene) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// Draft 0 selects messages rather than drafts, for one sender, receiver and scene in
			// one-to-one chat, oldest first by Time.
			List<CdDraftMsg> msgList = queryBuilder
					.where(CdDraftMsgDao.Properties.JobSend_id.eq(jobSend_id),
							queryBuilder.and(
									CdDraftMsgDao.Properties.JobReceived_id
											.eq(jobRecived_id),
									CdDraftMsgDao.Properties.GroupChat.eq(0),
									CdDraftMsgDao.Properties.Scene.eq(scene),
									CdDraftMsgDao.Properties.Draft.eq(0)))
					.orderAsc(CdDraftMsgDao.Properties.Time).list();
			// A null list is turned into an empty one, so a successful call never returns null.
			if (msgList == null) {
				msgList = new ArrayList<CdDraftMsg>();
			}
			return msgList;
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	/**
	 * 获取草稿以外的所有消息列表, 群聊
	 * 
	 * @param jobSend_id
	 * @return
	 */
	public static List<CdDraftMsg> getCdDraftMessage_group(int jobSend_id,
			int groupId) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// Same as the one-to-one query but keyed by sender, group id and GroupChat 1,
			// ascending by Time.
			List<CdDraftMsg> msgList = queryBuilder
					.where(CdDraftMsgDao.Properties.JobSend_id.eq(jobSend_id),
							queryBuilder.and(
									CdDraftMsgDao.Properties.Group_id
											.eq(groupId),
									CdDraftMsgDao.Properties.GroupChat.eq(1),
									CdDraftMsgDao.Properties.Draft.eq(0)))
					.orderAsc(CdDraftMsgDao.Properties.Time).list();
			if (msgList == null) {
				msgList = new ArrayList<CdDraftMsg>();
			}
			return msgList;
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	/**
	 * 插入或更新草稿
	 * 
	 * @param msg
	 */
	public static void saveOrUpdateDraft(CdDraftMsg msg) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// The existing draft is found by receiver, GroupChat, scene and Draft 1. Sender is
			// not part of the match.
			queryBuilder.where(
					CdDraftMsgDao.Properties.JobReceived_id.eq(msg
							.getJobReceived_id()), queryBuilder.and(
					CdDraftMsgDao.Properties.GroupChat.eq(msg
							.getGroupChat()),
					CdDraftMsgDao.Properties.Scene.eq(msg.getScene()),
					CdDraftMsgDao.Properties.Draft.eq(
							1)));
			// With no match the passed object is inserted whole. With a match, only Time and
			// Content are copied onto the stored draft, so its other columns keep their old
			// values.
			List<CdDraftMsg> msgList = queryBuilder.list();
			CdDraftMsg first = null;
			if (msgList != null && msgList.size() != 0) {
				first = msgList.get(0);
			}
			if (first == null) {
				getCdDraftMsgDao().insert(msg);
			} else {
				first.setTime(msg.getTime());
				first.setContent(msg.getContent());
				getCdDraftMsgDao().update(first);
			}
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
		}
	}

	/**
	 * 插入或更新草稿,群聊
	 * 
	 * @param msg
	 */
	public static void saveOrUpdateGroupDraft(CdDraftMsg msg) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// A draft is matched by group id, the passed GroupChat value and Draft 1. Sender and
			// scene are not compared, so one draft row is kept per group.
			queryBuilder.where(
					CdDraftMsgDao.Properties.Group_id.eq(msg.getGroup_id()),
					queryBuilder.and(CdDraftMsgDao.Properties.GroupChat.eq(msg
							.getGroupChat()), CdDraftMsgDao.Properties.Draft
							.eq(1)));
			List<CdDraftMsg> msgList = queryBuilder.list();
			CdDraftMsg first = null;
			if (msgList != null && msgList.size() != 0) {
				first = msgList.get(0);
			}
			if (first == null) {
				getCdDraftMsgDao().insert(msg);
			} else {
				first.setTime(msg.getTime());
				first.setContent(msg.getContent());
				getCdDraftMsgDao().update(first);
			}
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
		}
	}

	/**
	 * 插入或更新信息
	 * 
	 * @param msg
	 */
	public static void saveOrUpdate(CdDraftMsg msg) {
		try {
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			// A message's identity here is the pair Time and Content among Draft 0 rows, so two
			// messages with the same text and the same stored time collapse into one row. A match
			// only has its Time and Sent updated.
			queryBuilder.where(
					CdDraftMsgDao.Properties.Time.eq(msg.getTime()),
					queryBuilder.and(
							CdDraftMsgDao.Properties.Content.eq(msg
									.getContent()),
							CdDraftMsgDao.Properties.Draft.eq(0)));
			List<CdDraftMsg> msgList = queryBuilder.list();
			CdDraftMsg first = null;
			if (msgList != null && msgList.size() != 0) {
				first = msgList.get(0);
			}
			if (first == null) {
				getCdDraftMsgDao().insert(msg);
			} else {
				first.setTime(msg.getTime());
				first.setSent(msg.getSent());
				getCdDraftMsgDao().update(first);
			}
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
		}
	}

	/**
	 * 删除信息
	 * 
	 * @param msg
	 */

	public static void delete(CdDraftMsg msg) {
		try {
			if (msg == null) {
				return;
			}
			// Returns without touching the database when the message or its time is null.
			if (msg.getTime() == null) {
				return;
			}
			QueryBuilder<CdDraftMsg> queryBuilder = getCdDraftMsgDao()
					.queryBuilder();
			queryBuilder.where(
					CdDraftMsgDao.Properties.Time.eq(msg.getTime()),
					queryBuilder.and(
							CdDraftMsgDao.Properties.Content.eq(msg
									.getContent()),
							CdDraftMsgDao.Properties.Draft.eq(0)));
			// Uses the same Time and Content identity as saveOrUpdate and deletes only the first
			// match.
			List<CdDraftMsg> msgList = queryBuilder.list();
			CdDraftMsg first = null;
			if (msgList != null && msgList.size() != 0) {
				first = msgList.get(0);
			}
			if (first != null) {
				getCdDraftMsgDao().delete(first);
			}
		} catch (Exception e) {
			Log.v("数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
		}
	}

	/**
	 * Reads the session from the static manager on each call, so a later createSqlliteDaoManager
	 * call applies to every following query.
	 */
	private static CdDraftMsgDao getCdDraftMsgDao() {
		return sqlliteDaoManager.getSession().getCdDraftMsgDao();
	}

	/**
	 * Must run before any other method here; each call replaces the static manager used by all
	 * later calls.
	 */
	public static void createSqlliteDaoManager(String userName, Context context) {
		sqlliteDaoManager = SqlliteDaoManager.getInstance(userName, context);
	}

}

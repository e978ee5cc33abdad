/*
 * Reads and writes cached JSON strings in the CdJobJson table, each row keyed by scene, job id,
 * chat partner id, group-chat flag and step. getCdJobJson finds a row by all five keys, and
 * updateOrSave uses that lookup to either overwrite the stored JSON or insert a new row. All
 * access goes through the static sqlliteDaoManager, so createSqlliteDaoManager must run before any
 * query. A failed query also sends the user to LoginActivity.
 */
package net.syvovia.medical.wz.common.dao;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.sqllite.CdJobJsonDao;
import net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoCdJobJson {
	/**
	 * Set only by createSqlliteDaoManager; until then getCdJobJsonDao throws, which getCdJobJson
	 * catches and treats as a failed query.
	 */
	private static SqlliteDaoManager sqlliteDaoManager;

	/**
	 * 根据扇区id、job的id等条件得到对应的CdJobJson
	 * @param scene_id  扇区id
	 * @param job_id  job的id
	 * @param chatToId 聊天的另一个人的ID
	 * @param groupChat 是否群聊
	 * @param step 编码{获取主界面信息，0;获取主界面扇区信息，1;获取聊天界面最后一条消息,2；获取缓存信息,3;获取图片数据，4;}
	 * @return 查询结果存在junk中就返回此junk，否则返回null
	 */
	public static CdJobJson getCdJobJson(int scene_id, int job_id, int chatToId, int groupChat, int step){
		CdJobJson junk = null;
		try {
			QueryBuilder<CdJobJson> qb = getCdJobJsonDao().queryBuilder();
			// The scene test and the and() of the other four tests are joined, so a row must match
			// all five values.
			qb.where(CdJobJsonDao.Properties.Scene.eq(scene_id),qb.and(
					CdJobJsonDao.Properties.Job_id.eq(job_id),CdJobJsonDao.Properties.ChatToId.eq(chatToId),CdJobJsonDao.Properties.GroupChat.eq(groupChat),CdJobJsonDao.Properties.Step.eq(step)));
			List<CdJobJson> junks = qb.list();
			if (junks == null || junks.size() == 0) {
				return null;
			} else {
				// When several rows share the same five keys, only the first one returned by the
				// query is used.
				junk = junks.get(0);
				return junk;
				
			}
		} catch (Exception e) {
			 Log.v("DaoCdContactJson数据库查询错误", e.getMessage());
			 //如果报错直接退出登录界面
				Intent intent = new Intent(ContextUtil.getContext(), LoginActivity.class);
				// setFlags replaces any flags already on the intent, so FLAG_ACTIVITY_NEW_TASK is
				// added afterwards with addFlags to keep both.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ContextUtil.getContext().startActivity(intent);
			return null;
		}
		
	}
	
	/**
	 * 更新缓存minJson(也用于第一次插入)
	 * @param temp 与其他信息相同
	 */
	public static void updateOrSave(CdJobJson temp){
		try {
			// The lookup uses the same five keys as temp; if the lookup fails it returns null, so
			// an insert is tried.
			CdJobJson junk = getCdJobJson(temp.getScene(), temp.getJob_id(), temp.getChatToId(),temp.getGroupChat(),temp.getStep());
			if (junk != null) {
				// Only the JSON text is copied onto the existing row; its keys and id stay as they
				// were.
				junk.setJsonString(temp.getJsonString());
				getCdJobJsonDao().update(junk);
			}
			else {
				// No match, so temp itself is stored as a new row.
				getCdJobJsonDao().insert(temp);
			}
		} catch (Exception e) {
			Log.v("CdContactJson数据库插入或更新错误", e.getMessage());
		}
	}
	
	private static CdJobJsonDao getCdJobJsonDao() {
		return sqlliteDaoManager.getSession().getCdJobJsonDao();
	}
	public static void createSqlliteDaoManager(String username,Context context) {
		sqlliteDaoManager = SqlliteDaoManager.getInstance(username,context);
	}
}

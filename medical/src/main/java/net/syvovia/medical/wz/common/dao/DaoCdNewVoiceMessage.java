/*
 * Stores voice-message records in the CdNewVoiceMsg table, mainly to track whether each one is
 * still new. SaveCdNeWVoiceMessage copies fields from a Msg and stores it with isnew 1, and
 * updateCdNeWVoiceMessage reloads it by id and sets isnew to 0. deleteCdNeWVoiceMessage removes
 * the records of one conversation that are older than a given message, and deleteAll clears the
 * table. createSqlliteDaoManager must run first because every query goes through the static
 * manager.
 */
package net.syvovia.medical.wz.common.dao;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.bean.Msg;
import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;
import net.syvovia.medical.wz.common.sqllite.CdNewVoiceMsgDao;
import net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoCdNewVoiceMessage {
	private static SqlliteDaoManager sqlliteDaoManager;

	/**
	 * 根据id查询语音消息
	 * @param id 消息id
	 * @return 查询结果，不存在时返回null
	 */
	public static CdNewVoiceMsg getCdNeWVoiceMessage(int id){
		List<CdNewVoiceMsg> junks = null;
		try {
			QueryBuilder<CdNewVoiceMsg> qb = getCdNewVoiceMsgDao().queryBuilder();
			qb.where(CdNewVoiceMsgDao.Properties.Id.eq(id));
			junks = qb.list();
			// A null result is swapped for an empty list so the size check below needs no second
			// null test.
			if (junks == null) {
				junks = new ArrayList<CdNewVoiceMsg>();
			}
			if (junks.size() > 0) {
				return junks.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			 Log.v("CdDraftMessage数据库查询错误", e.getMessage());
			return null;
		}
	}
	/**
	 * 保存
	 * @param msg 要保存的消息
	 */
	public static void SaveCdNeWVoiceMessage(Msg msg){
		CdNewVoiceMsg junk = null;
		try {
			junk = new CdNewVoiceMsg();
			junk.setId(msg.getId());
			junk.setTime(msg.getTime());
			// Both the sending and receiving job must be set on msg; a missing one throws here,
			// and the exception is logged and nothing is inserted.
			junk.setJobSend_id(msg.getJobSend().getId());
			junk.setJobReceived_id(msg.getJobReceived().getId());
			junk.setGroupChat(msg.getGroupChat());
			// The group id is copied only for messages that have a group; otherwise it is left at
			// the record's default.
			if (msg.getGroup()!= null ) {
				junk.setGroup_id(msg.getGroup().getId());
			}
			// A saved record starts as new (1); updateCdNeWVoiceMessage later sets it to 0.
			junk.setIsnew(1);
			getCdNewVoiceMsgDao().insert(junk);
		} catch (Exception e) {
			 Log.v("CdDraftMessage数据库查询错误", e.getMessage());
		}
	}
	
	/**
	 * 更新
	 */
	public static void updateCdNeWVoiceMessage(int id){
		// Unlike the other methods this has no try/catch, so an exception from update reaches the
		// caller; the lookup itself already returns null on failure.
		CdNewVoiceMsg msg = getCdNeWVoiceMessage(id);
		if (msg!= null) {
			msg.setIsnew(0);
			getCdNewVoiceMsgDao().update(msg);
		}
	}
	
	/**
	 * 删除全部
	 */
	public static void deleteAll(){
		List<CdNewVoiceMsg> junks = null;
		try {
			QueryBuilder<CdNewVoiceMsg> qb = getCdNewVoiceMsgDao().queryBuilder();
			junks = qb.list();
			// Rows are loaded first, then deleted one at a time through the DAO.
			for (CdNewVoiceMsg cdNewVoiceMsg : junks) {
				getCdNewVoiceMsgDao().delete(cdNewVoiceMsg);
			}
		} catch (Exception e) {
			 Log.v("CdDraftMessage数据库删除错误", e.getMessage());
		}
	}
	
	
	/**
	 * Deletes records of the same conversation whose time is strictly earlier than msg's time; a
	 * record with the same time is kept. A null msg or a null time deletes nothing.
	 */
	public static void deleteCdNeWVoiceMessage(Msg msg){
		List<CdNewVoiceMsg> junks = null;
		try {
			if (msg != null) {
				if (msg.getTime() != null) {
					QueryBuilder<CdNewVoiceMsg> qb = getCdNewVoiceMsgDao().queryBuilder();
					// A one-to-one conversation (groupChat 0) is matched by receiving job id, any
					// other value by group id, and the groupChat value must match as well.
					if (msg.getGroupChat() == 0) {
						qb.where(CdNewVoiceMsgDao.Properties.Time.lt(msg.getTime()),
								qb.and(CdNewVoiceMsgDao.Properties.JobReceived_id.eq(msg.getJobReceived().getId()), CdNewVoiceMsgDao.Properties.GroupChat.eq(msg.getGroupChat())));
					} else {
						qb.where(CdNewVoiceMsgDao.Properties.Time.lt(msg.getTime()),
								qb.and(CdNewVoiceMsgDao.Properties.Group_id.eq(msg.getGroup().getId()), CdNewVoiceMsgDao.Properties.GroupChat.eq(msg.getGroupChat())));
					}
					junks = qb.list();
					for (CdNewVoiceMsg cdNewVoiceMsg : junks) {
						getCdNewVoiceMsgDao().delete(cdNewVoiceMsg);
					}
				}
			} 
			
		} catch (Exception e) {
			 Log.v("CdDraftMessage数据库删除错误", e.getMessage());
		}
	}
	
	private static CdNewVoiceMsgDao getCdNewVoiceMsgDao() {
		return sqlliteDaoManager.getSession().getCdNewVoiceMsgDao();
	}
	public static void createSqlliteDaoManager(String dbName,Context context) {
		sqlliteDaoManager = SqlliteDaoManager.getInstance(dbName,context);
	}
}

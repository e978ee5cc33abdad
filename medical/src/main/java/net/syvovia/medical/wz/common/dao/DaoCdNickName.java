/*
 * Looks up and stores CdNickname rows, each found by the combination of id, type and user id.
 * SaveOrUpdateCdNickName uses getCdNickName to decide between updating the existing row and
 * inserting a new one. createSqlliteDaoManager must run first, since every query goes through the
 * static manager.
 */
package net.syvovia.medical.wz.common.dao;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.syvovia.medical.wz.bean.coredata.CdNickname;
import net.syvovia.medical.wz.common.sqllite.CdNicknameDao;
import net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager;

import org.greenrobot.greendao.query.QueryBuilder;

public class DaoCdNickName {
	private static SqlliteDaoManager sqlliteDaoManager;

	/**
	 * 根据id、类型和用户id得到对应的CdNickname
	 * @param id  id
	 * @param type  类型
	 * @param user_id  用户id
	 * @return 查询结果存在junk中就返回此junk，否则返回null
	 */
	public static CdNickname getCdNickName(int id,int type,int user_id){
		List<CdNickname> junks = null;
		try {
			QueryBuilder<CdNickname> qb = getCdNicknameDao().queryBuilder();
			// All three values must match; the first matching row is the one returned.
			qb.where(CdNicknameDao.Properties.Id.eq(id), qb.and(CdNicknameDao.Properties.Type.eq(type), CdNicknameDao.Properties.User_id.eq(user_id)));
			junks = qb.list();
			if (junks == null) {
				junks = new ArrayList<CdNickname>();
			}
			if (junks.size() > 0) {
				return junks.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			 Log.v("DaoCdNickName数据库查询错误", e.getMessage());
			return null;
		}
	}


	/**
	 * 保存或更新CdNickname
	 * @param temp  其他相同
	 */
	public static void SaveOrUpdateCdNickName(CdNickname temp){
		CdNickname junk = null;
		try {
			// On a match only nickname, silence and time are copied over; the keys stay. Without a
			// match, or when the lookup fails and returns null, temp is inserted.
			junk = getCdNickName(temp.getId(),temp.getType(),temp.getUser_id());
			if (junk != null) {
				junk.setNickname(temp.getNickname());
				junk.setSilence(temp.getSilence());
				junk.setTime(temp.getTime());
				getCdNicknameDao().update(junk);
			} else {
				getCdNicknameDao().insert(temp);
			}
		} catch (Exception e) {
			 Log.v("DaoCdNickName数据库查询错误", e.getMessage());
		}
	}

	private static CdNicknameDao getCdNicknameDao() {
		return sqlliteDaoManager.getSession().getCdNicknameDao();
	}
	public static void createSqlliteDaoManager(String username,Context context) {
		sqlliteDaoManager = SqlliteDaoManager.getInstance(username,context);
	}
}

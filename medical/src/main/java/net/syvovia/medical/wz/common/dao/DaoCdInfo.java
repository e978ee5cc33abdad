/*
 * Static greenDAO access to a table of CdInfo rows, each carrying a JSON string and looked up by
 * type and id. createSqlliteDaoManager must be called before use. updateOrSave reuses getCdInfo to
 * choose between updating the stored JSON and inserting a new row.
 */
package net.syvovia.medical.wz.common.dao;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

import net.syvovia.medical.wz.activity.LoginActivity;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.common.ContextUtil;
import net.syvovia.medical.wz.common.sqllite.CdInfoDao;
import net.syvovia.medical.wz.common.sqllite.SqlliteDaoManager;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 本地数据库操作类，基础数据相关
 */
public class DaoCdInfo {

	// 创建sql访问类
	private static SqlliteDaoManager sqlliteDaoManager;

	/**
	 * 查询CdInfo,根据id、type查询
	 */
	public static CdInfo getCdInfo(int type, int id_) {
		try {
			QueryBuilder<CdInfo> queryBuilder = getCdInfoDao().queryBuilder();
			// The ANDed conditions match on type and id. The first row found is returned, or null
			// when there is none.
			queryBuilder.where(CdInfoDao.Properties.Type.eq(type), queryBuilder
					.and(CdInfoDao.Properties.Id.eq(id_),
							CdInfoDao.Properties.Type.eq(type)));
			List<CdInfo> msgList = queryBuilder.list();
			if (msgList == null || msgList.size() == 0) {
				return null;
			}
			return msgList.get(0);
		} catch (Exception e) {
			Log.v("CdInfo数据库查询错误", e.getMessage());
			Intent intent = new Intent(ContextUtil.getContext(),
					LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ContextUtil.getContext().startActivity(intent);
			return null;
		}
	}

	public static void updateOrSave(CdInfo cdInfo) {
		try {
			// If getCdInfo hits an exception, it has already started LoginActivity and returns
			// null, so this falls through to insert. Insert or update failures here are only
			// logged, with no redirect.
			CdInfo first = getCdInfo(cdInfo.getType(), cdInfo.getId());
			if (first != null) {
				first.setJsonString(cdInfo.getJsonString());
				getCdInfoDao().update(first);
			} else {
				getCdInfoDao().insert(cdInfo);
			}
		} catch (Exception e) {
			Log.v("CdInfo数据库插入或更新错误", e.getMessage());
		}
	}
	
	private static CdInfoDao getCdInfoDao() {
		return sqlliteDaoManager.getSession().getCdInfoDao();
	}

	public static void createSqlliteDaoManager(String userName, Context context) {
		sqlliteDaoManager = SqlliteDaoManager.getInstance(userName, context);
	}
}

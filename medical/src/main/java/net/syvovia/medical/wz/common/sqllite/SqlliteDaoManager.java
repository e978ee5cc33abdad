/*
 * Caches one greenDAO session per user name in a static map for the life of the process, so every
 * getInstance call with the same name shares one writable database file named name + ".db".
 * Entries are never removed from the map.
 */
package net.syvovia.medical.wz.common.sqllite;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 本地数据库管理类：每个用户名一个数据库（文件名为用户名 + ".db"），同一用户名始终得到同一个实例。
 */
public class SqlliteDaoManager {

    private static final Map<String, SqlliteDaoManager> managers = new HashMap<String, SqlliteDaoManager>();

    private final DaoSession daoSession;

    private SqlliteDaoManager(String name, Context context) {
        // The application context is used so that a helper cached for the whole process does not
        // keep the caller's Activity alive.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), name + ".db");
        DaoMaster daoMaster = new DaoMaster(helper.getWritableDb());
        daoSession = daoMaster.newSession();
    }

    /**
     * 得到用户名对应的数据库，第一次调用时创建（或打开已有的）数据库
     */
    public static synchronized SqlliteDaoManager getInstance(String name, Context context) {
        // The method is synchronized, so two threads asking for a new name at once cannot open two
        // helpers on the same file.
        SqlliteDaoManager manager = managers.get(name);
        if (manager == null) {
            manager = new SqlliteDaoManager(name, context);
            managers.put(name, manager);
        }
        return manager;
    }

    public DaoSession getSession() {
        return daoSession;
    }
}

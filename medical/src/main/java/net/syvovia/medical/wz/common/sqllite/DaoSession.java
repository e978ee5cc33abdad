/*
 * Gives one unit of work over the five DAOs that DaoMaster registered. The constructor clones each
 * shared config, sets its identity scope, builds the DAO on that clone and registers it under its
 * entity class. Because of that registration, AbstractDaoSession's generic methods can route an
 * entity to the right DAO. clear() empties the per-session entity caches held in those cloned
 * configs.
 */
package net.syvovia.medical.wz.common.sqllite;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;
import net.syvovia.medical.wz.bean.coredata.CdInfo;
import net.syvovia.medical.wz.bean.coredata.CdJobJson;
import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;
import net.syvovia.medical.wz.bean.coredata.CdNickname;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Session-owned clones of the master's configs; they hold this session's identity scopes, so
     * two sessions never share cached entities.
     */
    private final DaoConfig cdDraftMsgDaoConfig;
    private final DaoConfig cdInfoDaoConfig;
    private final DaoConfig cdJobJsonDaoConfig;
    private final DaoConfig cdNewVoiceMsgDaoConfig;
    private final DaoConfig cdNicknameDaoConfig;

    private final CdDraftMsgDao cdDraftMsgDao;
    private final CdInfoDao cdInfoDao;
    private final CdJobJsonDao cdJobJsonDao;
    private final CdNewVoiceMsgDao cdNewVoiceMsgDao;
    private final CdNicknameDao cdNicknameDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // get returns the config that DaoMaster built for this DAO class; it is cloned so that
        // initIdentityScope affects only this session.
        cdDraftMsgDaoConfig = daoConfigMap.get(CdDraftMsgDao.class).clone();
        cdDraftMsgDaoConfig.initIdentityScope(type);

        cdInfoDaoConfig = daoConfigMap.get(CdInfoDao.class).clone();
        cdInfoDaoConfig.initIdentityScope(type);

        cdJobJsonDaoConfig = daoConfigMap.get(CdJobJsonDao.class).clone();
        cdJobJsonDaoConfig.initIdentityScope(type);

        cdNewVoiceMsgDaoConfig = daoConfigMap.get(CdNewVoiceMsgDao.class).clone();
        cdNewVoiceMsgDaoConfig.initIdentityScope(type);

        cdNicknameDaoConfig = daoConfigMap.get(CdNicknameDao.class).clone();
        cdNicknameDaoConfig.initIdentityScope(type);

        // The DAOs are built after their configs so each receives a config whose identity scope is
        // already set up.
        cdDraftMsgDao = new CdDraftMsgDao(cdDraftMsgDaoConfig, this);
        cdInfoDao = new CdInfoDao(cdInfoDaoConfig, this);
        cdJobJsonDao = new CdJobJsonDao(cdJobJsonDaoConfig, this);
        cdNewVoiceMsgDao = new CdNewVoiceMsgDao(cdNewVoiceMsgDaoConfig, this);
        cdNicknameDao = new CdNicknameDao(cdNicknameDaoConfig, this);

        // Keys each DAO by entity class so the base session's insert, update and load calls can
        // find it.
        registerDao(CdDraftMsg.class, cdDraftMsgDao);
        registerDao(CdInfo.class, cdInfoDao);
        registerDao(CdJobJson.class, cdJobJsonDao);
        registerDao(CdNewVoiceMsg.class, cdNewVoiceMsgDao);
        registerDao(CdNickname.class, cdNicknameDao);
    }
    
    /**
     * Drops all cached entities, so later loads go to the database and may return new instances
     * with current values.
     */
    public void clear() {
        cdDraftMsgDaoConfig.clearIdentityScope();
        cdInfoDaoConfig.clearIdentityScope();
        cdJobJsonDaoConfig.clearIdentityScope();
        cdNewVoiceMsgDaoConfig.clearIdentityScope();
        cdNicknameDaoConfig.clearIdentityScope();
    }

    public CdDraftMsgDao getCdDraftMsgDao() {
        return cdDraftMsgDao;
    }

    public CdInfoDao getCdInfoDao() {
        return cdInfoDao;
    }

    public CdJobJsonDao getCdJobJsonDao() {
        return cdJobJsonDao;
    }

    public CdNewVoiceMsgDao getCdNewVoiceMsgDao() {
        return cdNewVoiceMsgDao;
    }

    public CdNicknameDao getCdNicknameDao() {
        return cdNicknameDao;
    }

}

/*
 * Maps CdNewVoiceMsg objects to the eight-column CD_NEW_VOICE_MSG table for greenDAO. The static
 * createTable and dropTable manage the schema. bindValues copies an entity into the insert or
 * update statement that AbstractDao prepares, and readKey and readEntity reverse that from a
 * cursor row. updateKeyAfterInsert puts the generated row id on the entity. All of these depend on
 * one shared column order: property ordinal n is cursor offset n and statement parameter n + 1.
 */
package net.syvovia.medical.wz.common.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import java.util.Date;

import net.syvovia.medical.wz.bean.coredata.CdNewVoiceMsg;

/** 
 * DAO for table "CD_NEW_VOICE_MSG".
 * Voice messages not yet played.
 */
public class CdNewVoiceMsgDao extends AbstractDao<CdNewVoiceMsg, Long> {

    public static final String TABLENAME = "CD_NEW_VOICE_MSG";

    /**
     * Properties of entity CdNewVoiceMsg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only primary key property; its type is a boxed Long so null can stand for an entity
         * that has not been inserted.
         */
        public final static Property CdNewVoiceMessage_Id = new Property(0, Long.class, "CdNewVoiceMessage_Id", true, "CD_NEW_VOICE_MESSAGE__ID");
        public final static Property Id = new Property(1, int.class, "id", false, "ID");
        /**
         * The only nullable data column: a java.util.Date that is stored as an INTEGER of epoch
         * milliseconds.
         */
        public final static Property Time = new Property(2, java.util.Date.class, "time", false, "TIME");
        public final static Property JobSend_id = new Property(3, int.class, "jobSend_id", false, "JOB_SEND_ID");
        public final static Property JobReceived_id = new Property(4, int.class, "jobReceived_id", false, "JOB_RECEIVED_ID");
        public final static Property GroupChat = new Property(5, int.class, "groupChat", false, "GROUP_CHAT");
        public final static Property Group_id = new Property(6, int.class, "group_id", false, "GROUP_ID");
        /**
         * The last ordinal, 7, so isnew is read at cursor offset + 7 and bound as parameter 8.
         */
        public final static Property Isnew = new Property(7, int.class, "isnew", false, "ISNEW");
    }


    public CdNewVoiceMsgDao(DaoConfig config) {
        super(config);
    }
    
    public CdNewVoiceMsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, creating the table a second time fails instead of being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Six columns are NOT NULL because the entity holds them as primitive ints; TIME allows
        // NULL to match the nullable Date field.
        db.execSQL("CREATE TABLE " + constraint + "\"CD_NEW_VOICE_MSG\" (" + //
                "\"CD_NEW_VOICE_MESSAGE__ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: CdNewVoiceMessage_Id
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"TIME\" INTEGER," + // 2: time
                "\"JOB_SEND_ID\" INTEGER NOT NULL ," + // 3: jobSend_id
                "\"JOB_RECEIVED_ID\" INTEGER NOT NULL ," + // 4: jobReceived_id
                "\"GROUP_CHAT\" INTEGER NOT NULL ," + // 5: groupChat
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 6: group_id
                "\"ISNEW\" INTEGER NOT NULL );"); // 7: isnew
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CD_NEW_VOICE_MSG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CdNewVoiceMsg entity) {
        // Compiled statements are cached and reused, so clearing first keeps an old key or time
        // from being written when this entity's value is null.
        stmt.clearBindings();

        Long CdNewVoiceMessage_Id = entity.getCdNewVoiceMessage_Id();
        // When the key is null, parameter 1 stays NULL and AUTOINCREMENT supplies the id on
        // insert.
        if (CdNewVoiceMessage_Id != null) {
            stmt.bindLong(1, CdNewVoiceMessage_Id);
        }
        stmt.bindLong(2, entity.getId());

        Date time = entity.getTime();
        if (time != null) {
            // Date.getTime gives milliseconds since the epoch; readEntity turns the same long back
            // into a Date.
            stmt.bindLong(3, time.getTime());
        }
        // The remaining ints are bound with bindLong, which widens them without loss; readEntity
        // narrows them back with getInt.
        stmt.bindLong(4, entity.getJobSend_id());
        stmt.bindLong(5, entity.getJobReceived_id());
        stmt.bindLong(6, entity.getGroupChat());
        stmt.bindLong(7, entity.getGroup_id());
        stmt.bindLong(8, entity.getIsnew());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CdNewVoiceMsg entity) {
        stmt.clearBindings();

        Long CdNewVoiceMessage_Id = entity.getCdNewVoiceMessage_Id();
        if (CdNewVoiceMessage_Id != null) {
            stmt.bindLong(1, CdNewVoiceMessage_Id);
        }
        stmt.bindLong(2, entity.getId());

        Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(3, time.getTime());
        }
        stmt.bindLong(4, entity.getJobSend_id());
        stmt.bindLong(5, entity.getJobReceived_id());
        stmt.bindLong(6, entity.getGroupChat());
        stmt.bindLong(7, entity.getGroup_id());
        stmt.bindLong(8, entity.getIsnew());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset marks where this entity's columns begin in the cursor, so the key is always at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CdNewVoiceMsg readEntity(Cursor cursor, int offset) {
        // Only the key and time columns are tested with isNull; for the others getInt returns the
        // stored number, and the NOT NULL constraint guarantees there is one.
        CdNewVoiceMsg entity = new CdNewVoiceMsg( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // CdNewVoiceMessage_Id
            cursor.getInt(offset + 1), // id
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // time
            cursor.getInt(offset + 3), // jobSend_id
            cursor.getInt(offset + 4), // jobReceived_id
            cursor.getInt(offset + 5), // groupChat
            cursor.getInt(offset + 6), // group_id
            cursor.getInt(offset + 7) // isnew
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CdNewVoiceMsg entity, int offset) {
        // Refreshes all eight fields of an instance that already exists, in the same column order
        // as the constructor call above.
        entity.setCdNewVoiceMessage_Id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.getInt(offset + 1));
        entity.setTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setJobSend_id(cursor.getInt(offset + 3));
        entity.setJobReceived_id(cursor.getInt(offset + 4));
        entity.setGroupChat(cursor.getInt(offset + 5));
        entity.setGroup_id(cursor.getInt(offset + 6));
        entity.setIsnew(cursor.getInt(offset + 7));
     }

    @Override
    protected final Long updateKeyAfterInsert(CdNewVoiceMsg entity, long rowId) {
        // The row id returned by the insert equals the INTEGER PRIMARY KEY value, so it is stored
        // directly as the key.
        entity.setCdNewVoiceMessage_Id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CdNewVoiceMsg entity) {
        // Returns null for a null entity instead of dereferencing it.
        if(entity != null) {
            return entity.getCdNewVoiceMessage_Id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CdNewVoiceMsg entity) {
        // True only when the entity carries a key, which is the case once it has been inserted or
        // loaded.
        return entity.getCdNewVoiceMessage_Id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

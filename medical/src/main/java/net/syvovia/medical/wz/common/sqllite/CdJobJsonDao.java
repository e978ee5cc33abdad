/*
 * Maps CdJobJson objects to the seven-column CD_JOB_JSON table through greenDAO's AbstractDao
 * hooks. createTable and dropTable manage the table, and bindValues writes an entity into a
 * compiled statement. readEntity builds or refreshes an object from a cursor row. After an insert,
 * updateKeyAfterInsert stores the new row id on the entity. Every method relies on the same column
 * order, with Properties ordinal n read at cursor offset n and bound as parameter n + 1.
 */
package net.syvovia.medical.wz.common.sqllite;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import net.syvovia.medical.wz.bean.coredata.CdJobJson;

/** 
 * DAO for table "CD_JOB_JSON".
 * Cached JSON replies of the job screens.
 */
public class CdJobJsonDao extends AbstractDao<CdJobJson, Long> {

    public static final String TABLENAME = "CD_JOB_JSON";

    /**
     * Properties of entity CdJobJson.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key, held as a boxed Long so that null marks an entity that has not been
         * saved yet.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        public final static Property Scene = new Property(1, int.class, "scene", false, "SCENE");
        public final static Property JsonString = new Property(2, String.class, "jsonString", false, "JSON_STRING");
        /**
         * Ordinal 3, so job_id is read from cursor offset + 3 and bound as statement parameter 4.
         */
        public final static Property Job_id = new Property(3, int.class, "job_id", false, "JOB_ID");
        public final static Property GroupChat = new Property(4, int.class, "groupChat", false, "GROUP_CHAT");
        public final static Property ChatToId = new Property(5, int.class, "chatToId", false, "CHAT_TO_ID");
        public final static Property Step = new Property(6, int.class, "step", false, "STEP");
    }


    public CdJobJsonDao(DaoConfig config) {
        super(config);
    }
    
    public CdJobJsonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Chooses between failing and silently skipping when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Apart from the key, JSON_STRING is the only column that allows NULL; the four int
        // columns are NOT NULL because the entity holds them as primitives.
        db.execSQL("CREATE TABLE " + constraint + "\"CD_JOB_JSON\" (" + //
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "\"SCENE\" INTEGER NOT NULL ," + // 1: scene
                "\"JSON_STRING\" TEXT," + // 2: jsonString
                "\"JOB_ID\" INTEGER NOT NULL ," + // 3: job_id
                "\"GROUP_CHAT\" INTEGER NOT NULL ," + // 4: groupChat
                "\"CHAT_TO_ID\" INTEGER NOT NULL ," + // 5: chatToId
                "\"STEP\" INTEGER NOT NULL );"); // 6: step
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CD_JOB_JSON\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CdJobJson entity) {
        // The statement is reused across entities, so clearing stops a previous jsonString or key
        // from surviving when this entity's value is null.
        stmt.clearBindings();

        Long Id = entity.getId();
        // Leaving the key unbound inserts NULL, which makes SQLite generate the next AUTOINCREMENT
        // id.
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
        // Parameter indices are 1-based and follow the CREATE TABLE column order, so scene is 2
        // even though its property ordinal is 1.
        stmt.bindLong(2, entity.getScene());

        String jsonString = entity.getJsonString();
        if (jsonString != null) {
            stmt.bindString(3, jsonString);
        }
        stmt.bindLong(4, entity.getJob_id());
        stmt.bindLong(5, entity.getGroupChat());
        stmt.bindLong(6, entity.getChatToId());
        stmt.bindLong(7, entity.getStep());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CdJobJson entity) {
        stmt.clearBindings();

        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }
        stmt.bindLong(2, entity.getScene());

        String jsonString = entity.getJsonString();
        if (jsonString != null) {
            stmt.bindString(3, jsonString);
        }
        stmt.bindLong(4, entity.getJob_id());
        stmt.bindLong(5, entity.getGroupChat());
        stmt.bindLong(6, entity.getChatToId());
        stmt.bindLong(7, entity.getStep());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column, which lets the base class look the row up in the identity
        // scope before building a whole entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CdJobJson readEntity(Cursor cursor, int offset) {
        // Arguments follow the entity constructor's parameter order, which matches the column
        // order; a mismatch would put values into the wrong fields silently.
        CdJobJson entity = new CdJobJson( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.getInt(offset + 1), // scene
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // jsonString
            cursor.getInt(offset + 3), // job_id
            cursor.getInt(offset + 4), // groupChat
            cursor.getInt(offset + 5), // chatToId
            cursor.getInt(offset + 6) // step
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CdJobJson entity, int offset) {
        // Refreshes an existing instance in place, setting all seven fields from the current
        // cursor row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setScene(cursor.getInt(offset + 1));
        entity.setJsonString(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setJob_id(cursor.getInt(offset + 3));
        entity.setGroupChat(cursor.getInt(offset + 4));
        entity.setChatToId(cursor.getInt(offset + 5));
        entity.setStep(cursor.getInt(offset + 6));
     }

    @Override
    protected final Long updateKeyAfterInsert(CdJobJson entity, long rowId) {
        // Writes the generated row id back so later update or delete calls can locate this row.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CdJobJson entity) {
        // Returns null for a null entity instead of dereferencing it.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CdJobJson entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

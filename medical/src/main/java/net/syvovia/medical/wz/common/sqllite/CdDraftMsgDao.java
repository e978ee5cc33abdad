/*
 * greenDAO data-access object that maps CdDraftMsg entities to rows of the CD_DRAFT_MSG SQLite
 * table and back. createTable and dropTable manage the schema. The two bindValues methods write an
 * entity into an insert or update statement in column order, and readKey and the readEntity
 * methods read a cursor row starting at a given column offset. The Properties ordinals, the CREATE
 * TABLE columns, the bind indexes and the cursor offsets must all keep the same order.
 * updateKeyAfterInsert copies the new row id back into the entity.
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

import net.syvovia.medical.wz.bean.coredata.CdDraftMsg;

/** 
 * DAO for table "CD_DRAFT_MSG".
 * Messages and drafts of the signed-in user.
 */
public class CdDraftMsgDao extends AbstractDao<CdDraftMsg, Long> {

    /**
     * The same name appears quoted in createTable and dropTable, so a rename must change all
     * three.
     */
    public static final String TABLENAME = "CD_DRAFT_MSG";

    /**
     * Properties of entity CdDraftMsg.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, as the true flag marks; each ordinal equals the cursor
         * offset that readEntity uses for that field.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "ID");
        /**
         * Held as a Date in the entity and as epoch milliseconds in an INTEGER column.
         */
        public final static Property Time = new Property(1, java.util.Date.class, "time", false, "TIME");
        public final static Property JobSend_id = new Property(2, int.class, "jobSend_id", false, "JOB_SEND_ID");
        public final static Property JobReceived_id = new Property(3, int.class, "jobReceived_id", false, "JOB_RECEIVED_ID");
        public final static Property Content = new Property(4, String.class, "content", false, "CONTENT");
        public final static Property Attachment = new Property(5, int.class, "attachment", false, "ATTACHMENT");
        public final static Property Url = new Property(6, String.class, "url", false, "URL");
        public final static Property GroupChat = new Property(7, int.class, "groupChat", false, "GROUP_CHAT");
        public final static Property Group_id = new Property(8, int.class, "group_id", false, "GROUP_ID");
        public final static Property Sent = new Property(9, int.class, "sent", false, "SENT");
        public final static Property Draft = new Property(10, int.class, "draft", false, "DRAFT");
        public final static Property Scene = new Property(11, int.class, "scene", false, "SCENE");
        public final static Property Uuid = new Property(12, int.class, "uuid", false, "UUID");
    }


    /**
     * Used when no DaoSession is supplied.
     */
    public CdDraftMsgDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session form is the one a DaoSession uses when it builds its DAOs.
     */
    public CdDraftMsgDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, so it can run
        // on every open.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is an autoincrement INTEGER primary key, so SQLite assigns it when it is inserted as
        // NULL; every int column is NOT NULL, and only TIME, CONTENT and URL can hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CD_DRAFT_MSG\" (" + //
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "\"TIME\" INTEGER," + // 1: time
                "\"JOB_SEND_ID\" INTEGER NOT NULL ," + // 2: jobSend_id
                "\"JOB_RECEIVED_ID\" INTEGER NOT NULL ," + // 3: jobReceived_id
                "\"CONTENT\" TEXT," + // 4: content
                "\"ATTACHMENT\" INTEGER NOT NULL ," + // 5: attachment
                "\"URL\" TEXT," + // 6: url
                "\"GROUP_CHAT\" INTEGER NOT NULL ," + // 7: groupChat
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 8: group_id
                "\"SENT\" INTEGER NOT NULL ," + // 9: sent
                "\"DRAFT\" INTEGER NOT NULL ," + // 10: draft
                "\"SCENE\" INTEGER NOT NULL ," + // 11: scene
                "\"UUID\" INTEGER NOT NULL );"); // 12: uuid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists a missing table is not an error; without it, dropping a missing table
        // fails.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CD_DRAFT_MSG\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CdDraftMsg entity) {
        // The statement may still hold the last entity's values, so clearing first makes a null
        // field go in as NULL instead.
        stmt.clearBindings();

        Long Id = entity.getId();
        // A null id is left unbound, so the insert gets NULL and SQLite picks the next row id.
        if (Id != null) {
            stmt.bindLong(1, Id);
        }

        Date time = entity.getTime();
        if (time != null) {
            // A Date one second after the epoch is written as 1000; a null Date stays NULL.
            stmt.bindLong(2, time.getTime());
        }
        // Statement indexes start at 1, one above the Property ordinal: jobSend_id, ordinal 2,
        // binds at index 3.
        stmt.bindLong(3, entity.getJobSend_id());
        stmt.bindLong(4, entity.getJobReceived_id());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getAttachment());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
        stmt.bindLong(8, entity.getGroupChat());
        stmt.bindLong(9, entity.getGroup_id());
        stmt.bindLong(10, entity.getSent());
        stmt.bindLong(11, entity.getDraft());
        stmt.bindLong(12, entity.getScene());
        // The last index, 13, matches the thirteen columns of the table; adding a column means
        // adding a bind here and in the other overload.
        stmt.bindLong(13, entity.getUuid());
    }

    /**
     * Does the same as the DatabaseStatement version, but for Android's SQLiteStatement; a change
     * to the columns has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CdDraftMsg entity) {
        stmt.clearBindings();

        Long Id = entity.getId();
        if (Id != null) {
            stmt.bindLong(1, Id);
        }

        Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(2, time.getTime());
        }
        stmt.bindLong(3, entity.getJobSend_id());
        stmt.bindLong(4, entity.getJobReceived_id());

        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(5, content);
        }
        stmt.bindLong(6, entity.getAttachment());

        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
        stmt.bindLong(8, entity.getGroupChat());
        stmt.bindLong(9, entity.getGroup_id());
        stmt.bindLong(10, entity.getSent());
        stmt.bindLong(11, entity.getDraft());
        stmt.bindLong(12, entity.getScene());
        stmt.bindLong(13, entity.getUuid());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the row's first column; a NULL id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CdDraftMsg readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order, offset+0 to offset+12; the offset lets this entity's
        // columns start at any position in the cursor.
        CdDraftMsg entity = new CdDraftMsg( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // Id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // time
            cursor.getInt(offset + 2), // jobSend_id
            cursor.getInt(offset + 3), // jobReceived_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // content
            cursor.getInt(offset + 5), // attachment
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // url
            cursor.getInt(offset + 7), // groupChat
            cursor.getInt(offset + 8), // group_id
            cursor.getInt(offset + 9), // sent
            cursor.getInt(offset + 10), // draft
            cursor.getInt(offset + 11), // scene
            cursor.getInt(offset + 12) // uuid
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CdDraftMsg entity, int offset) {
        // Fills an existing entity in place, in the same column order as the readEntity that
        // builds a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setJobSend_id(cursor.getInt(offset + 2));
        entity.setJobReceived_id(cursor.getInt(offset + 3));
        entity.setContent(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAttachment(cursor.getInt(offset + 5));
        entity.setUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGroupChat(cursor.getInt(offset + 7));
        entity.setGroup_id(cursor.getInt(offset + 8));
        entity.setSent(cursor.getInt(offset + 9));
        entity.setDraft(cursor.getInt(offset + 10));
        entity.setScene(cursor.getInt(offset + 11));
        entity.setUuid(cursor.getInt(offset + 12));
     }

    @Override
    protected final Long updateKeyAfterInsert(CdDraftMsg entity, long rowId) {
        // Stores the SQLite row id in the entity, so an entity inserted with a null id holds its
        // id afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CdDraftMsg entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CdDraftMsg entity) {
        // Unlike getKey, this reads from the entity directly, so the entity must not be null; it
        // returns false while the id is still null.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO the entity can be changed in place, which updateKeyAfterInsert and the
        // in-place readEntity both do.
        return true;
    }
    
}

/*
 * Maps CdInfo objects to rows of the CD_INFO table for greenDAO. createTable and dropTable manage
 * the table, and the two bindValues methods write an entity's six fields into a compiled insert or
 * update statement. readKey and the readEntity methods turn cursor columns back into objects. The
 * base AbstractDao drives these hooks, and updateKeyAfterInsert copies each new row id into the
 * entity. All of them share one column order: position n in Properties is cursor offset n and
 * statement parameter n + 1.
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

import net.syvovia.medical.wz.bean.coredata.CdInfo;

/** 
 * DAO for table "CD_INFO".
 * Cached base information, by type and id.
 */
public class CdInfoDao extends AbstractDao<CdInfo, Long> {

    public static final String TABLENAME = "CD_INFO";

    /**
     * Properties of entity CdInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The only property flagged as primary key (fourth argument true); it is a boxed Long so
         * that null can mean the row has not been inserted yet.
         */
        public final static Property CdInfoId = new Property(0, Long.class, "cdInfoId", true, "CD_INFO_ID");
        public final static Property Type = new Property(1, int.class, "type", false, "TYPE");
        public final static Property Id = new Property(2, int.class, "id", false, "ID");
        public final static Property JsonString = new Property(3, String.class, "jsonString", false, "JSON_STRING");
        public final static Property AllString = new Property(4, String.class, "allString", false, "ALL_STRING");
        public final static Property Time = new Property(5, java.util.Date.class, "time", false, "TIME");
    }


    public CdInfoDao(DaoConfig config) {
        super(config);
    }
    
    public CdInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement does nothing if the table exists; with false SQLite
        // raises an error instead.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TYPE and ID are NOT NULL because they come from primitive ints, while the text and time
        // columns accept NULL to mirror nullable fields.
        db.execSQL("CREATE TABLE " + constraint + "\"CD_INFO\" (" + //
                "\"CD_INFO_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: cdInfoId
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"ID\" INTEGER NOT NULL ," + // 2: id
                "\"JSON_STRING\" TEXT," + // 3: jsonString
                "\"ALL_STRING\" TEXT," + // 4: allString
                "\"TIME\" INTEGER);"); // 5: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CD_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CdInfo entity) {
        // Compiled statements are reused between calls, so clearing first turns every parameter
        // skipped below into NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long cdInfoId = entity.getCdInfoId();
        // A null key leaves parameter 1 unbound, so SQLite's AUTOINCREMENT assigns a fresh id on
        // insert.
        if (cdInfoId != null) {
            stmt.bindLong(1, cdInfoId);
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getId());

        String jsonString = entity.getJsonString();
        if (jsonString != null) {
            stmt.bindString(4, jsonString);
        }

        String allString = entity.getAllString();
        if (allString != null) {
            stmt.bindString(5, allString);
        }

        Date time = entity.getTime();
        if (time != null) {
            // Dates are stored as epoch milliseconds: a Date 1000 ms after the epoch becomes the
            // integer 1000, and readEntity rebuilds it with new Date(1000).
            stmt.bindLong(6, time.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CdInfo entity) {
        stmt.clearBindings();

        Long cdInfoId = entity.getCdInfoId();
        if (cdInfoId != null) {
            stmt.bindLong(1, cdInfoId);
        }
        stmt.bindLong(2, entity.getType());
        stmt.bindLong(3, entity.getId());

        String jsonString = entity.getJsonString();
        if (jsonString != null) {
            stmt.bindString(4, jsonString);
        }

        String allString = entity.getAllString();
        if (allString != null) {
            stmt.bindString(5, allString);
        }

        Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(6, time.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, which is nonzero when
        // the row sits inside a wider result.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CdInfo readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull first; type and id use getInt directly because
        // the schema forbids NULL there.
        CdInfo entity = new CdInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // cdInfoId
            cursor.getInt(offset + 1), // type
            cursor.getInt(offset + 2), // id
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // jsonString
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // allString
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CdInfo entity, int offset) {
        // Overwrites every field of an existing instance instead of allocating a new one.
        entity.setCdInfoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setId(cursor.getInt(offset + 2));
        entity.setJsonString(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAllString(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
     }

    @Override
    protected final Long updateKeyAfterInsert(CdInfo entity, long rowId) {
        // For an INTEGER PRIMARY KEY column the SQLite row id and the key are the same value.
        entity.setCdInfoId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CdInfo entity) {
        if(entity != null) {
            return entity.getCdInfoId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CdInfo entity) {
        return entity.getCdInfoId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

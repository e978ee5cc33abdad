/*
 * Maps CdNickname objects to the seven-column CD_NICKNAME table through greenDAO. createTable and
 * dropTable manage the table. bindValues fills an insert or update statement from the entity, and
 * readKey and readEntity read a cursor row back into an object. After each insert,
 * updateKeyAfterInsert records the new row id on the entity. The methods share one column order,
 * so property ordinal n is cursor offset n and statement parameter n + 1.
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

import net.syvovia.medical.wz.bean.coredata.CdNickname;

/** 
 * DAO for table "CD_NICKNAME".
 * Nicknames and mute flags of contacts and groups.
 */
public class CdNicknameDao extends AbstractDao<CdNickname, Long> {

    public static final String TABLENAME = "CD_NICKNAME";

    /**
     * Properties of entity CdNickname.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The primary key property, typed as a boxed Long so that null marks an unsaved entity and
         * lets SQLite assign the value.
         */
        public final static Property CdNicknameId = new Property(0, Long.class, "cdNicknameId", true, "CD_NICKNAME_ID");
        public final static Property Id = new Property(1, int.class, "id", false, "ID");
        public final static Property Type = new Property(2, int.class, "type", false, "TYPE");
        public final static Property User_id = new Property(3, int.class, "user_id", false, "USER_ID");
        public final static Property Nickname = new Property(4, String.class, "nickname", false, "NICKNAME");
        /**
         * Silence is a primitive int, so its column is NOT NULL and a row always has a number
         * there.
         */
        public final static Property Silence = new Property(5, int.class, "silence", false, "SILENCE");
        /**
         * Stored as an INTEGER of epoch milliseconds; a null Date becomes a NULL column.
         */
        public final static Property Time = new Property(6, java.util.Date.class, "time", false, "TIME");
    }


    public CdNicknameDao(DaoConfig config) {
        super(config);
    }
    
    public CdNicknameDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // Picks between an error and a silent skip when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NICKNAME and TIME are the only data columns that allow NULL; ID, TYPE, USER_ID and
        // SILENCE are NOT NULL to match their primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"CD_NICKNAME\" (" + //
                "\"CD_NICKNAME_ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: cdNicknameId
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"TYPE\" INTEGER NOT NULL ," + // 2: type
                "\"USER_ID\" INTEGER NOT NULL ," + // 3: user_id
                "\"NICKNAME\" TEXT," + // 4: nickname
                "\"SILENCE\" INTEGER NOT NULL ," + // 5: silence
                "\"TIME\" INTEGER);"); // 6: time
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CD_NICKNAME\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CdNickname entity) {
        // The statement object is reused, so without this a null nickname or time would keep
        // whatever the previous entity bound at that index.
        stmt.clearBindings();

        Long cdNicknameId = entity.getCdNicknameId();
        // With no key bound, parameter 1 is NULL and AUTOINCREMENT chooses the id.
        if (cdNicknameId != null) {
            stmt.bindLong(1, cdNicknameId);
        }
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getUser_id());

        // Example: nickname has ordinal 4, so it is bound at parameter 5 and read back at cursor
        // offset + 4.
        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }
        stmt.bindLong(6, entity.getSilence());

        Date time = entity.getTime();
        if (time != null) {
            // Example: a Date 5000 ms after the epoch is stored as 5000 and restored by new
            // Date(5000).
            stmt.bindLong(7, time.getTime());
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CdNickname entity) {
        stmt.clearBindings();

        Long cdNicknameId = entity.getCdNicknameId();
        if (cdNicknameId != null) {
            stmt.bindLong(1, cdNicknameId);
        }
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getType());
        stmt.bindLong(4, entity.getUser_id());

        String nickname = entity.getNickname();
        if (nickname != null) {
            stmt.bindString(5, nickname);
        }
        stmt.bindLong(6, entity.getSilence());

        Date time = entity.getTime();
        if (time != null) {
            stmt.bindLong(7, time.getTime());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads just the key so the base class can check its identity scope before it materialises
        // the whole row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public CdNickname readEntity(Cursor cursor, int offset) {
        // Constructor arguments must follow the column order, because a swap between two int
        // fields such as id and type would go unnoticed.
        CdNickname entity = new CdNickname( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // cdNicknameId
            cursor.getInt(offset + 1), // id
            cursor.getInt(offset + 2), // type
            cursor.getInt(offset + 3), // user_id
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // nickname
            cursor.getInt(offset + 5), // silence
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // time
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, CdNickname entity, int offset) {
        // Updates an existing instance field by field instead of creating a new object.
        entity.setCdNicknameId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId(cursor.getInt(offset + 1));
        entity.setType(cursor.getInt(offset + 2));
        entity.setUser_id(cursor.getInt(offset + 3));
        entity.setNickname(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSilence(cursor.getInt(offset + 5));
        entity.setTime(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }

    @Override
    protected final Long updateKeyAfterInsert(CdNickname entity, long rowId) {
        // The insert's row id is the INTEGER PRIMARY KEY value, so it becomes the entity's key
        // directly.
        entity.setCdNicknameId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(CdNickname entity) {
        // Returns null for a null entity instead of dereferencing it.
        if(entity != null) {
            return entity.getCdNicknameId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CdNickname entity) {
        return entity.getCdNicknameId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}

/*
 * Replacement for LitePal's entry point org.litepal.LitePal (written from this app's callers:
 * RippleApplication calls initialize(Context)). It reads assets/litepal.xml
 * (<litepal><dbname value/><version value/><list><mapping class/></list></litepal>) and opens the
 * database on first use, with one table per mapped class (see TableMapping).
 */
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.TableMapping;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LitePal {

    private static Context context;
    private static String dbName;
    private static int version = 1;
    private static final List<String> mappings = new ArrayList<>();
    private static SQLiteOpenHelper helper;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        mappings.clear();
        helper = null;
        try {
            InputStream in = context.getAssets().open("litepal.xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Only dbname, version and mapping are read. Other litepal.xml tags that
                    // LitePal honours, such as storage and cases, are ignored here, so the
                    // database stays in the app's default database folder.
                    if ("dbname".equals(parser.getName())) {
                        dbName = parser.getAttributeValue(null, "value");
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                    } else if ("mapping".equals(parser.getName())) {
                        mappings.add(parser.getAttributeValue(null, "class").trim());
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            throw new IllegalStateException("cannot read assets/litepal.xml", ex);
        }
        if (dbName == null || dbName.trim().isEmpty()) {
            throw new IllegalStateException("litepal.xml names no dbname");
        }
        dbName = dbName.trim();
        if (!dbName.endsWith(".db")) {
            dbName = dbName + ".db";
        }
    }

    /** The database, created or upgraded to the tables of litepal.xml on first use. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (context == null) {
            throw new IllegalStateException("LitePal.initialize(Context) was not called");
        }
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, dbName, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // An upgrade only runs createTables, so it adds tables and columns. It never
                    // drops a column or table removed from the mappings, and never changes a
                    // column's type, all of which LitePal's own upgrade does.
                    createTables(db);
                }
            };
        }
        return helper.getWritableDatabase();
    }

    /** Creates missing tables, and adds missing columns to tables made by an older version. */
    private static void createTables(SQLiteDatabase db) {
        for (String className : mappings) {
            Class<?> entity;
            try {
                entity = Class.forName(className);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("litepal.xml maps a missing class " + className, ex);
            }
            String table = TableMapping.table(entity);
            Map<String, String> columns = TableMapping.columnTypes(entity);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                    .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                sql.append(", ").append(column.getKey()).append(' ').append(column.getValue());
            }
            db.execSQL(sql.append(')').toString());

            Set<String> existing = new HashSet<>();
            Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase());
                }
            } finally {
                cursor.close();
            }
            for (Map.Entry<String, String> column : columns.entrySet()) {
                if (!existing.contains(column.getKey().toLowerCase())) {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column.getKey() + ' ' + column.getValue());
                }
            }
        }
    }
}

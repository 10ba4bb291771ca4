// A stand-in for the bigapple library's DBHelper (the library is not served by any registry):
// a SQLiteOpenHelper set up once by init(version, name, context). The schema ships with the app
// as the asset db/create.sql, whose statements (separated by ';') run on create and on upgrade.
package com.winupon.andframe.bigapple.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class DBHelper extends SQLiteOpenHelper {

    private static final String CREATE_SQL_ASSET = "db/create.sql";

    private static DBHelper instance;

    private final Context context;

    private DBHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    /**
     * Replaces any earlier helper; the database is opened on first use.
     */
    public static void init(int version, String name, Context context) {
        instance = new DBHelper(context, name, version);
    }

    public static DBHelper getInstance() {
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        execCreateSql(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        execCreateSql(db);
    }

    private void execCreateSql(SQLiteDatabase db) {
        String script;
        try (InputStream in = context.getAssets().open(CREATE_SQL_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            script = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("cannot read " + CREATE_SQL_ASSET, e);
        }
        StringBuilder sql = new StringBuilder();
        for (String line : script.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        for (String statement : sql.toString().split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }
}

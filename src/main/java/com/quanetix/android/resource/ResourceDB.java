/*
 * Keeps one shared SQLite helper over resource.db in the app's data folder, holding a single
 * resource table. Rows are looked up by type, and the earliest row of a type wins.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quanetix.android.UBActivity;

import java.io.File;

public class ResourceDB extends SQLiteOpenHelper {

  private static final String SCHEMA = "CREATE TABLE resource (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, extra TEXT)";

  private static ResourceDB resourceDB = null;

  private ResourceDB(Context context) {
    // A full path as the database name makes SQLiteOpenHelper open the file there; getDataDir
    // creates the folder first.
    super(context, new File(UBActivity.getDataDir(context), "resource.db").getPath(), null, 1);
  }

  public static synchronized ResourceDB getResourceDB(Context context) {
    if (resourceDB == null) {
      // Keeping the application context means the static instance does not hold on to an Activity.
      resourceDB = new ResourceDB(context.getApplicationContext());
    }
    return resourceDB;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(SCHEMA);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  public ResourceRec getResourceByType(Context context, String type) {
    try (Cursor c = getReadableDatabase().rawQuery("SELECT extra FROM resource WHERE type = ? ORDER BY _id LIMIT 1", new String[] {type})) {
      // Gives null when no row has the type. Otherwise it wraps the extra text of the row with the
      // lowest _id; try-with-resources closes the cursor.
      return c.moveToFirst() ? new ResourceRec(c.getString(0)) : null;
    }
  }
}

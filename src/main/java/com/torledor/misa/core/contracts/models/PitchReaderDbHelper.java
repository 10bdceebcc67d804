/*
 * Opens PitchReader.db at version 1 and creates the Pitch table when the database is first made.
 * Any version change, up or down, drops and recreates the table, losing every stored row.
 */
package com.torledor.misa.core.contracts.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PitchReaderDbHelper extends SQLiteOpenHelper {


  private static final String DATABASE_NAME = "PitchReader.db";
  private static final int DATABASE_VERSION = 1;

  public PitchReaderDbHelper(Context c) {
    super(c , DATABASE_NAME, null,  DATABASE_VERSION);
  }


  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(PitchModel.getSqlCreateEntries());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(PitchModel.getSqlDeleteEntries());
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // SQLiteOpenHelper throws on a downgrade unless this method is overridden; here a downgrade is
    // handled exactly like an upgrade.
    onUpgrade(db, oldVersion, newVersion);
  }
}

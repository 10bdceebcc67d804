/*
 * Builds the SQL to create and to drop the Pitch table once, from the column names in PitchEntry.
 * It hands this SQL out through two static getters that PitchReaderDbHelper runs on create and on
 * upgrade.
 */
package com.torledor.misa.core.contracts.models;

import android.provider.BaseColumns;

public class PitchModel {



  private static String getTextType(){
    return " TEXT";
  };

  private static String getCommaSep(){
    return ",";
  };

  /**
   * Expands to "CREATE TABLE Pitch (_id INTEGER PRIMARY KEY,type TEXT,speed TEXT,date TEXT )", so
   * speed and date are stored as text.
   */
  private static final String SQL_CREATE_ENTRIES =
          "CREATE TABLE " + PitchModel.PitchEntry.TABLE_NAME + " (" +
                  PitchEntry._ID + " INTEGER PRIMARY KEY," +
                  PitchEntry.COLUMN_NAME_TYPE + getTextType() + getCommaSep() +
                  PitchEntry.COLUMN_NAME_SPEED + getTextType() + getCommaSep() +
                  PitchEntry.COLUMN_NAME_DATE + getTextType() +
                  " )";

  public static String getSqlCreateEntries(){
    return SQL_CREATE_ENTRIES;
  }

  /**
   * IF EXISTS keeps the drop from failing when the table was never created.
   */
  private static final String SQL_DELETE_ENTRIES =
          "DROP TABLE IF EXISTS " + PitchEntry.TABLE_NAME;

  public static String getSqlDeleteEntries(){
    return SQL_DELETE_ENTRIES;
  }


  /* Inner class that defines the table contents */
  public static abstract class PitchEntry implements BaseColumns {
    public static final String TABLE_NAME = "Pitch";
    public static final String COLUMN_NAME_TYPE = "type";
    public static final String COLUMN_NAME_SPEED = "speed";
    public static final String COLUMN_NAME_DATE = "date";
    public static final String COLUMN_NAME_PITCH_ID = "pitchid";

  }
}

package de.nornera.consumption;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConsumptionDatabaseHelper extends SQLiteOpenHelper {

  /**
   * Version 1 had the tables only. Version 2 adds the mileage index, and onUpgrade relies on this
   * numbering.
   */
  private static final int DATABASE_VERSION = 2;
  private static final String DATABASE_NAME = "ConsumptionDB";

  ConsumptionDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Create the tables for database version 1.
   *
   * @param database the database to use
   */
  private static void createTables(SQLiteDatabase database) {

    // Dropping first lets this run on a database that already has the tables. Any stored rows are
    // lost.
    database.execSQL("DROP   TABLE IF EXISTS Vehicle");
    database.execSQL("CREATE TABLE Vehicle "
        + "(_id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "Name         TEXT UNIQUE NOT NULL, "
        + "LicensePlate TEXT UNIQUE NOT NULL) ");

    database.execSQL("DROP   TABLE IF EXISTS Fueling");
    database.execSQL("CREATE TABLE Fueling "
        + "(_id        INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "VehicleId INTEGER NOT NULL, "
        + "Mileage   INTEGER NOT NULL, "
        + "Date      TEXT NOT NULL, "
        + "Volume    REAL NOT NULL, "
        + "Amount    REAL NOT NULL, "
        + "Full      INTEGER NOT NULL) ");
  }

  /**
   * Create the database indexes.
   *
   * @param database the database to use
   */
  private static void createIndexes(SQLiteDatabase database) {
    // Covers the per-vehicle lookups that filter by VehicleId and compare or aggregate Mileage.
    database.execSQL("CREATE INDEX Index_Fueling_Mileage ON Fueling (VehicleId, Mileage)");
  }

  /**
   * Retrieve the ID of the vehicle's last fueling.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   *
   * @return the ID of the vehicle's last fueling
   */
  static long getLastFuelingId(SQLiteDatabase database, long vehicleId) {

    final Cursor cursor = database.rawQuery(
        "SELECT MAX(_id) AS Max FROM Fueling WHERE VehicleId = " + vehicleId, null);
    cursor.moveToFirst();

    final long maxId = cursor.getInt(0);
    cursor.close();
    return maxId;
  }

  /**
   * Retrieve the ID of the previous vehicle fueling.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return the ID of the previous vehicle fueling
   */
  static long getPreviousFuelingId(SQLiteDatabase database, long fuelingId) {

    final Cursor cursorVehicle =
        database.rawQuery("SELECT VehicleId FROM Fueling WHERE _id = " + fuelingId, null);
    cursorVehicle.moveToFirst();
    final long vehicleId = cursorVehicle.getInt(0);
    cursorVehicle.close();

    // A vehicle id of 0 is taken as "no such fueling", and 0 is returned without running the
    // second query.
    if (vehicleId == 0) {
      return 0;
    }

    final Cursor cursorMax = database.rawQuery(
        "SELECT MAX(_id) AS Result FROM Fueling WHERE _id < " + fuelingId + " AND VehicleId = "
            + vehicleId, null);
    cursorMax.moveToFirst();
    final long maxId = cursorMax.getInt(0);
    cursorMax.close();
    return maxId;
  }

  /**
   * Save a new fueling.
   *
   * @param database  the database to use
   * @param vehicleId the ID of the vehicle
   * @param mileage   the mileage
   * @param date      the fueling date
   * @param volume    the volume of the fueling
   * @param amount    the amount of money paid
   * @param full      whether the tank is completely filled
   */
  static void insertFueling(SQLiteDatabase database, long vehicleId, int mileage, String date,
                            double volume, double amount, boolean full) {

    // create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("VehicleId", vehicleId);
    values.put("Mileage", mileage);
    values.put("Date", date);
    values.put("Volume", volume);
    values.put("Amount", amount);
    // SQLite's integer affinity stores "1" and "0" as integers, so the Full = 1 filters and the
    // getInt(0) == 1 check match them.
    if (full) {
      values.put("Full", "1");
    } else {
      values.put("Full", "0");
    }
    database.insert("Fueling", null, values);
  }

  /**
   * Save a new vehicle.
   *
   * @param database     the database to use
   * @param name         the vehicle name
   * @param licensePlate the license plate number of the vehicle
   *
   * @return the ID of the new vehicle
   */
  static long insertVehicle(SQLiteDatabase database, String name, String licensePlate) {
    // create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("LicensePlate", licensePlate);
    // Name and LicensePlate are UNIQUE, and insert() returns -1 instead of an id when a row
    // collides.
    return database.insert("Vehicle", null, values);
  }

  /**
   * Delete a vehicle and all its fueling records.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   */
  static void deleteVehicle(SQLiteDatabase database, long vehicleId) {
    database.delete("Fueling", "VehicleId=" + vehicleId, null);
    database.delete("Vehicle", "_id=" + vehicleId, null);
  }

  /**
   * Retrieve the money spent for a fueling.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return the money spent for the fueling
   */
  static double getFuelingAmount(SQLiteDatabase database, long fuelingId) {
    final Cursor cursor =
        database.rawQuery("SELECT Amount FROM Fueling WHERE _id = " + fuelingId, null);
    cursor.moveToFirst();
    final double result = cursor.getDouble(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the total amount spent for all fueling records of a vehicle.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   *
   * @return the total amount spent for all fueling records
   */
  static double getTotalAmountForVehicle(SQLiteDatabase database, long vehicleId) {
    final Cursor cursor = database.rawQuery(
        "SELECT SUM(Amount) AS Sum FROM Fueling WHERE VehicleId = " + vehicleId, null);
    cursor.moveToFirst();
    final double result = cursor.getDouble(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the fueling date.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return the fueling date
   */
  static String getFuelingDate(SQLiteDatabase database, long fuelingId) {
    final Cursor cursor =
        database.rawQuery("SELECT Date FROM Fueling WHERE _id = " + fuelingId, null);
    cursor.moveToFirst();
    final String result = cursor.getString(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the information whether a fueling was fully filled.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return information whether a fueling was fully filled
   */
  static boolean isFuelingFull(SQLiteDatabase database, long fuelingId) {
    final Cursor cursor =
        database.rawQuery("SELECT Full FROM Fueling WHERE _id = " + fuelingId, null);
    cursor.moveToFirst();
    // Any value other than 1 reads as not full.
    final boolean result = cursor.getInt(0) == 1;
    cursor.close();
    return result;
  }

  /**
   * Retrieve the license plate number of a vehicle.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   *
   * @return the license plate number
   */
  static String getVehicleLicensePlate(SQLiteDatabase database, long vehicleId) {
    final Cursor cursor =
        database.rawQuery("SELECT LicensePlate FROM Vehicle WHERE _id = " + vehicleId, null);
    cursor.moveToFirst();
    final String result = cursor.getString(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the mileage of a fueling.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return the mileage
   */
  static int getFuelingMileage(SQLiteDatabase database, long fuelingId) {
    final Cursor cursor =
        database.rawQuery("SELECT Mileage FROM Fueling WHERE _id = " + fuelingId, null);
    cursor.moveToFirst();
    final int result = cursor.getInt(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the number of fuelings stored in the database.
   *
   * @param database the database
   *
   * @return the number of fuelings
   */
  static int countFuelings(SQLiteDatabase database) {
    final Cursor cursor =
        database.rawQuery("SELECT COUNT(*) AS Cnt FROM Fueling", null);
    cursor.moveToFirst();
    final int result = cursor.getInt(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the number of fully filled tank fuelings stored in the database for a vehicle.
   *
   * @param database  the database
   * @param vehicleId the vehicle ID
   *
   * @return the number of fully filled fuelings
   */
  static int countFullFuelingsForVehicle(SQLiteDatabase database, long vehicleId) {
    final Cursor cursor =
        database.rawQuery("SELECT COUNT(*) AS Cnt FROM Fueling WHERE Full = 1 AND VehicleId = "
                              + vehicleId, null);
    cursor.moveToFirst();
    final int result = cursor.getInt(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the number of vehicles stored in the database.
   *
   * @param database the database
   *
   * @return the number of vehicles
   */
  static int countVehicles(SQLiteDatabase database) {
    final Cursor cursor =
        database.rawQuery("SELECT COUNT(*) AS Cnt FROM Vehicle", null);
    cursor.moveToFirst();
    final int result = cursor.getInt(0);
    cursor.close();
    return result;
  }

  /**
   * Calculate the consumption.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle for which to calculate the consumption
   * @param unit      the consumption unit to use
   *
   * @return the calculated consumption or -1.0 if MilMax == MilMin or
   * MilMax == 0 or MilMin == 0 or the unit is unknown
   */
  static double calculateConsumption(SQLiteDatabase database, long vehicleId, int unit) {

    // Determine the mileage difference
    final Cursor mileageCursor = database.rawQuery(
        "SELECT MAX(Mileage) AS MilMax, MIN(Mileage) AS MilMin FROM Fueling WHERE Full = 1 "
            + "AND VehicleId = " + vehicleId, null);
    mileageCursor.moveToFirst();
    final int milMax = mileageCursor.getInt(0);
    final int milMin = mileageCursor.getInt(1);
    mileageCursor.close();

    double consumption = -1.0;

    // At least two full fuelings with different mileages are needed to bound a distance. A mileage
    // of 0 also leads to -1.0.
    if ((milMin != 0) && (milMax != 0) && (milMin != milMax)) {
      // The lower bound is exclusive because the fuel bought at the first full fueling was used
      // before that point. Every fueling above it up to and including the last full one is
      // counted, partial or not, because together they refilled what was driven. Example: full at
      // 10000 and 10500 with a partial of 15 in between and 20 at 10500 gives cons = 35.
      final Cursor volumeCursor = database.rawQuery(
          "SELECT SUM(Volume) AS Cons FROM Fueling WHERE "
              + milMin + " < Mileage AND Mileage <= " + milMax + " AND VehicleId = "
              + vehicleId, null);
      volumeCursor.moveToFirst();
      final double cons = volumeCursor.getDouble(0);
      volumeCursor.close();

      switch (unit) {
        case 1:
          // Consumption in volume per 100 distance units
          consumption = cons / (milMax - milMin) * 100d;
          break;
        case 2:
          // Consumption in distance per imperial gallon
          consumption = (milMax - milMin) / (cons / 4.54609d);
          break;
        case 3:
        case 4:
          // Consumption in distance per volume unit
          consumption = (milMax - milMin) / cons;
          break;
        default:
          break;
      }
    }

    return consumption;
  }

  /**
   * Retrieve the vehicles name.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   *
   * @return the vehicle name
   */
  static String getVehicleName(SQLiteDatabase database, long vehicleId) {
    final Cursor cursor =
        database.rawQuery("SELECT Name FROM Vehicle WHERE _id = " + vehicleId, null);
    cursor.moveToFirst();
    final String result = cursor.getString(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the volume of a fueling.
   *
   * @param database  the database to use
   * @param fuelingId the fueling ID
   *
   * @return the fueling volume
   */
  static double getFuelingVolume(SQLiteDatabase database, long fuelingId) {
    final Cursor cursor =
        database.rawQuery("SELECT Volume FROM Fueling WHERE _id = " + fuelingId, null);
    cursor.moveToFirst();
    final double result = cursor.getDouble(0);
    cursor.close();
    return result;
  }

  /**
   * Retrieve the total volume for all fueling records of a vehicle.
   *
   * @param database  the database to use
   * @param vehicleId the vehicle ID
   *
   * @return the total volume for all fueling records
   */
  static double getTotalVolumeForVehicle(SQLiteDatabase database, long vehicleId) {
    final Cursor cursor = database.rawQuery(
        "SELECT SUM(Volume) AS Sum FROM Fueling WHERE VehicleId = " + vehicleId, null);
    cursor.moveToFirst();
    final double result = cursor.getDouble(0);
    cursor.close();
    return result;
  }

  /**
   * Update a saved fueling.
   *
   * @param database  the database to use
   * @param fuelingId the ID of the fueling
   * @param mileage   the mileage
   * @param date      the fueling date
   * @param volume    the volume of the fueling
   * @param amount    the amount of money paid
   * @param full      whether the tank is completely filled
   */
  static void updateFueling(SQLiteDatabase database, long fuelingId, int mileage, String date,
                            double volume, double amount, boolean full) {

    // create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("Mileage", mileage);
    values.put("Date", date);
    values.put("Volume", volume);
    values.put("Amount", amount);
    if (full) {
      values.put("Full", "1");
    } else {
      values.put("Full", "0");
    }
    database.update("Fueling", values, "_id=" + fuelingId, null);
  }

  /**
   * Update a saved vehicle.
   *
   * @param database     the database to use
   * @param vehicleId    the ID of the vehicle
   * @param name         the vehicle name
   * @param licensePlate the license plate number of the vehicle
   *
   * @return <b>0</b> if the vehicle has been updated successful, else <b>-1</b>
   */
  static long updateVehicle(SQLiteDatabase database, long vehicleId, String name,
                            String licensePlate) {

    // create a new map of values, where column names are the keys
    final ContentValues values = new ContentValues();
    values.put("Name", name);
    values.put("LicensePlate", licensePlate);
    // update() throws on a constraint violation, such as a Name or LicensePlate already used by
    // another vehicle. The -1 lets callers report that without catching.
    try {
      database.update("Vehicle", values, "_id=" + vehicleId, null);
    } catch (final SQLException e) {
      return -1;
    }
    return 0;
  }

  /**
   * Delete a fueling.
   *
   * @param database  the database to use
   * @param fuelingId the fueling to delete
   */
  static void deleteFueling(SQLiteDatabase database, long fuelingId) {
    database.delete("Fueling", "_id=" + fuelingId, null);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // A new database goes through the same path as an upgrade from version 0, so new installs and
    // upgraded installs end with the same schema.
    onUpgrade(db, 0, DATABASE_VERSION);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Each case deliberately falls through to the next, so an upgrade runs every step from
    // oldVersion onward. From 0 both tables and the index are created; from 1 only the index is
    // added.
    switch (oldVersion) {
      case 0:
        createTables(db);
      case 1:
        createIndexes(db);
      default:
        break;
    }
  }
}

/*
 * Checks fuelings end to end: entry through FueledActivity, the list rows and the totals under it,
 * consumption per unit, the refusals on save, which fields may be edited, deleting, and the schema
 * on creation and upgrade. Most tests act through AppDriver as a user would; the consumption test
 * and the schema checks work on the database directly through ConsumptionDatabaseHelper and raw
 * queries.
 */
package de.nornera.consumption;

import static de.nornera.consumption.AppDriver.click;
import static de.nornera.consumption.AppDriver.dialog;
import static de.nornera.consumption.AppDriver.title;
import static de.nornera.consumption.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fuelings, the list and its figures, and the schema. */
@RunWith(RobolectricTestRunner.class)
public class FuelingTest {

  private final AppDriver app = new AppDriver();

  /** The texts of a list row: date, volume, amount, price, full, distance, mileage, average. */
  private String row(int position) {
    final ListView list = app.main.findViewById(R.id.lstFueling);
    // populateItems makes the ListView build its row views so getChildAt returns them; rows come
    // newest first, as the tests show.
    shadowOf(list).populateItems();
    final View row = list.getChildAt(position);
    final StringBuilder texts = new StringBuilder();
    for (int id : new int[] {R.id.txtDate, R.id.txtVolume, R.id.txtAmount, R.id.txtPrice, R.id.txtFull,
        R.id.txtDist, R.id.txtMileage, R.id.txtAverage}) {
      // Each of the eight texts is followed by a bar, so an empty text shows as two bars in a row.
      texts.append(((TextView) row.findViewById(id)).getText()).append('|');
    }
    return texts.toString();
  }

  private String figures() {
    final ListView list = app.main.findViewById(R.id.lstFueling);
    return list.getCount() + " rows, " + app.text(R.id.txtTotalConsumption) + ", "
        + app.text(R.id.txtVolumeSum) + ", " + app.text(R.id.txtAmountSum);
  }

  /**
   * Formats an ISO date as the list shows it, in the default locale's medium style, so the checks
   * hold in any locale.
   */
  private static String shown(String date) throws Exception {
    return DateFormat.getDateInstance(DateFormat.MEDIUM)
        .format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
  }

  @Test
  public void threeFuelingsShowTheirRowsFiguresAndHints() throws Exception {
    app.firstVehicle("Car", "AB 123");
    assertEquals(app.main.getString(R.string.firstfueling), title(dialog()));

    // One full fueling: price 60 / 40 = 1.500, no distance or average yet, and the total
    // consumption stays blank.
    app.fuel(10000, "2024-03-01", "40", "60", true);
    assertEquals("1 rows, , 40, 60", figures());
    assertEquals(shown("2024-03-01") + "|40.00|60.00|1.500|\u2713||10000||", row(0));
    // The new vehicle is selected with no fuelings, so the sums are 0 and the first-fueling hint
    // is shown again.
    app.addVehicle("Van", "XY 9");
    assertEquals("0 rows, , 0, 0", figures());
    assertEquals(app.main.getString(R.string.firstfueling), title(dialog()));
    ((Spinner) app.main.findViewById(R.id.spnVehicleId)).setSelection(0);
    AppDriver.idle();
    assertEquals(app.main.getString(R.string.secondfueling), title(dialog()));

    // Not full: price 22 / 15 = 1.467, and consumption still waits for a second full fueling.
    app.fuel(10300, "2024-03-10", "15", "22", false);
    assertEquals("2 rows, , 55, 82", figures());
    assertEquals(shown("2024-03-10") + "|15.00|22.00|1.467|||10300||", row(0));

    // Full again: distance 10500 - 10000 = 500 from the last full fueling, average (15 + 20) / 500
    // * 100 = 7.0 l/100 km, sums 75 and 112.
    app.fuel(10500, "2024-03-20", "20", "30", true);
    assertEquals("3 rows, 7.0, 75, 112", figures());
    assertEquals(shown("2024-03-20") + "|20.00|30.00|1.500|\u2713|500|10500|7.0|", row(0));
    assertEquals(shown("2024-03-10") + "|15.00|22.00|1.467|||10300||", row(1));
    assertEquals(shown("2024-03-01") + "|40.00|60.00|1.500|\u2713||10000||", row(2));
  }

  @Test
  public void consumptionInEachUnit() {
    final SQLiteDatabase database = app.database();
    final long car = ConsumptionDatabaseHelper.insertVehicle(database, "Car", "AB 123");
    // Full at 1000 and 1500 with 10 and 30 litres from the first full on give 500 km on 40 litres;
    // the trailing part fueling at 1600 is left out.
    ConsumptionDatabaseHelper.insertFueling(database, car, 1000, "2024-03-01", 30, 45, true);
    ConsumptionDatabaseHelper.insertFueling(database, car, 1200, "2024-03-02", 10, 15, false);
    ConsumptionDatabaseHelper.insertFueling(database, car, 1500, "2024-03-03", 30, 45, true);
    ConsumptionDatabaseHelper.insertFueling(database, car, 1600, "2024-03-04", 99, 99, false);
    // Unit 1: 40 / 500 * 100 = 8.0; unit 2 turns the litres into gallons of 4.54609 litres; units
    // 3 and 4 both give 500 / 40 = 12.5; an unknown unit or an id with no fuelings gives -1.
    assertEquals(8.0, ConsumptionDatabaseHelper.calculateConsumption(database, car, 1), 1e-9);
    assertEquals(500 / (40 / 4.54609), ConsumptionDatabaseHelper.calculateConsumption(database, car, 2), 1e-9);
    assertEquals(12.5, ConsumptionDatabaseHelper.calculateConsumption(database, car, 3), 1e-9);
    assertEquals(12.5, ConsumptionDatabaseHelper.calculateConsumption(database, car, 4), 1e-9);
    assertEquals(-1.0, ConsumptionDatabaseHelper.calculateConsumption(database, car, 5), 1e-9);
    assertEquals(-1.0, ConsumptionDatabaseHelper.calculateConsumption(database, car + 1, 1), 1e-9);
  }

  @Test
  public void saveRefusesEmptyOrUnparsableFieldsFutureAndEarlierDatesAndLowerKilometrage() {
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-10", "40", "60", true);

    final AppDriver.Fueling fueling = app.openNewFueling();
    // Each fill sets every field anew, so only one rule is broken per save, here the empty
    // mileage.
    fueling.fill(0, "2024-03-10", "20", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.errnotempty2), toast());

    // A decimal comma does not parse as a number.
    fueling.fill(10500, "2024-03-10", "20,5", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.errnumber), toast());

    final Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    fueling.fill(10500, new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), "20", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.nofuturedate), toast());

    // A day before the last fueling is refused, while the same date passes the date check and
    // fails next only on the unchanged mileage of 10000.
    fueling.fill(10500, "2024-03-09", "20", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.nopastdate), toast());

    fueling.fill(10000, "2024-03-10", "20", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.kilometrageerror), toast());
    // Every refusal keeps FueledActivity open and stores nothing, leaving the single fueling.
    assertFalse(fueling.activity.isFinishing());
    assertEquals(1, ConsumptionDatabaseHelper.countFuelings(app.database()));
  }

  @Test
  public void milesGiveTheMileageMessage() {
    // Radio 2 of the first-launch units dialog is unit 2, in miles, which gives the mileage
    // message instead of the kilometrage one.
    AppDriver.choose(2);
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-10", "40", "60", true);

    final AppDriver.Fueling fueling = app.openNewFueling();
    fueling.fill(9999, "2024-03-10", "20", "30", true);
    fueling.save();
    assertEquals(app.main.getString(R.string.mileageerror), toast());
  }

  @Test
  public void latestFuelingChangesAllFieldsAnOlderOneOnlyAmountAndFull() {
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-01", "40", "60", true);
    app.fuel(10500, "2024-03-20", "20", "30", true);

    // The latest fueling shows its values with two decimals and may change mileage, date, volume,
    // amount and full.
    AppDriver.Fueling latest = app.openRow(0);
    assertEquals("10500", latest.edit(R.id.edtMileage).getText().toString());
    assertEquals("20.00", latest.edit(R.id.edtVolume).getText().toString());
    assertEquals("30.00", latest.edit(R.id.edtAmount).getText().toString());
    assertTrue(latest.edit(R.id.edtMileage).isEnabled());
    latest.fill(10600, "2024-03-21", "25", "35", false);
    latest.save();
    latest.close();
    final SQLiteDatabase database = app.database();
    // Ids 1 and 2 follow the order of insertion in a fresh database.
    assertEquals("10600 2024-03-21 25.0 35.0 0", stored(database, 2));

    // Once it is no longer the latest, a fueling locks mileage, volume, date and delete, leaving
    // amount and full editable.
    final AppDriver.Fueling older = app.openRow(1);
    assertEquals("10000", older.edit(R.id.edtMileage).getText().toString());
    assertFalse(older.edit(R.id.edtMileage).isEnabled());
    assertFalse(older.edit(R.id.edtVolume).isEnabled());
    assertFalse(older.activity.findViewById(R.id.txtDate).isEnabled());
    assertFalse(older.activity.findViewById(R.id.btnDelete).isEnabled());
    assertTrue(older.edit(R.id.edtAmount).isEnabled());
    older.edit(R.id.edtAmount).setText("61.5");
    ((CheckBox) older.activity.findViewById(R.id.chkFull)).setChecked(false);
    older.save();
    older.close();
    assertEquals("10000 2024-03-01 40.0 61.5 0", stored(database, 1));
  }

  private static String stored(SQLiteDatabase database, long id) {
    final Cursor cursor = database.rawQuery(
        "SELECT Mileage, Date, Volume, Amount, Full FROM Fueling WHERE _id = ?", new String[] {String.valueOf(id)});
    cursor.moveToFirst();
    final String row = cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getDouble(2) + " "
        + cursor.getDouble(3) + " " + cursor.getInt(4);
    cursor.close();
    return row;
  }

  @Test
  public void deleteRemovesTheLatestFueling() {
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-01", "40", "60", true);
    app.fuel(10500, "2024-03-20", "20", "30", true);

    final AppDriver.Fueling latest = app.openRow(0);
    latest.activity.findViewById(R.id.btnDelete).performClick();
    // Delete asks first; the positive button removes the fueling and finishes the activity,
    // leaving the 10000 fueling as the vehicle's last.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertTrue(latest.activity.isFinishing());
    latest.close();
    assertEquals("1 rows, , 40, 60", figures());
    assertEquals(10000, ConsumptionDatabaseHelper.getFuelingMileage(app.database(),
        ConsumptionDatabaseHelper.getLastFuelingId(app.database(), 1)));
  }

  @Test
  public void newDatabaseAndUpgradeFromVersionOneHaveTablesAndIndex() {
    assertEquals(3, schema(app.database()));
    app.controller.pause().stop().destroy();

    final android.content.Context context = RuntimeEnvironment.getApplication();
    context.deleteDatabase("ConsumptionDB");
    // A version 1 database: both tables with one row each, but no mileage index.
    final SQLiteDatabase old = context.openOrCreateDatabase("ConsumptionDB", 0, null);
    old.execSQL("CREATE TABLE Vehicle (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
        + "Name TEXT UNIQUE NOT NULL, LicensePlate TEXT UNIQUE NOT NULL)");
    old.execSQL("CREATE TABLE Fueling (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, VehicleId INTEGER NOT NULL, "
        + "Mileage INTEGER NOT NULL, Date TEXT NOT NULL, Volume REAL NOT NULL, Amount REAL NOT NULL, Full INTEGER NOT NULL)");
    old.execSQL("INSERT INTO Vehicle (Name, LicensePlate) VALUES ('Car', 'AB 123')");
    old.execSQL("INSERT INTO Fueling (VehicleId, Mileage, Date, Volume, Amount, Full) VALUES (1, 10000, '2024-03-01', 40, 60, 1)");
    old.setVersion(1);
    old.close();

    // Opening it through the helper upgrades to version 2, adds the index and keeps the rows.
    final SQLiteDatabase upgraded = new ConsumptionDatabaseHelper(context).getWritableDatabase();
    assertEquals(3, schema(upgraded));
    assertEquals(2, upgraded.getVersion());
    assertEquals(1, ConsumptionDatabaseHelper.countVehicles(upgraded));
    assertEquals(1, ConsumptionDatabaseHelper.countFuelings(upgraded));
  }

  /** The count of the tables Vehicle and Fueling and the mileage index. */
  private static int schema(SQLiteDatabase database) {
    // Counts the matching names in sqlite_master, so 3 means both tables and the index exist.
    final Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name IN "
        + "('Vehicle', 'Fueling', 'Index_Fueling_Mileage')", null);
    cursor.moveToFirst();
    final int count = cursor.getInt(0);
    cursor.close();
    return count;
  }
}

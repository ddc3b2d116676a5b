/*
 * Drives export and import through the menu and a simulated document picker, then checks the
 * written file, the stored rows, the unit, toasts and dialogs. pick hands the picker's answer back
 * across the pause and restart Android performs, importFile then confirms the import dialog, and
 * export reads the written file back. Background task work runs inline, except in the cancel test,
 * which queues it so it can press cancel first.
 */
package de.nornera.consumption;

import static de.nornera.consumption.AppDriver.click;
import static de.nornera.consumption.AppDriver.idle;
import static de.nornera.consumption.AppDriver.title;
import static de.nornera.consumption.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import app.ui.DialogHelper;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Export, import and the error message dialog. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

  /**
   * The export format as asserted: a U line with the unit, then each vehicle as a V line with name
   * and plate followed by its F lines of mileage, date, volume, amount and full as 1 or 0;
   * vehicles come by name and fuelings by rising mileage.
   */
  private static final String FILE = "U;2\nV;Bus;B 7\nF;500;2024-03-05;50.0;70.0;0\n"
      + "V;Car;AB 123\nF;10000;2024-03-01;40.0;60.0;1\nF;10500;2024-03-20;20.0;30.0;1\n";

  /**
   * Field initializers run before the constructor body, so the app is launched before the executor
   * override below takes effect.
   */
  private final AppDriver app = new AppDriver();
  /**
   * Holds task work while the executor is set to background::add, so a test can act on the
   * progress dialog before the work runs.
   */
  private final List<Runnable> background = new ArrayList<>();

  public ExportImportTest() {
    // Runnable::run executes each task's work synchronously, so an export or import has finished
    // by the time idle returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  private File file(String name, String content) throws Exception {
    final File file = new File(app.main.getCacheDir(), name);
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** The vehicles and their fuelings, as stored. */
  private List<String> rows() {
    // The LEFT JOIN keeps a vehicle without fuelings as one row whose fueling fields read as null,
    // and ordering by name and mileage makes the list independent of insertion order.
    final Cursor cursor = app.database().rawQuery("SELECT Name, LicensePlate, Mileage, Date, Volume, Amount, Full "
        + "FROM Vehicle LEFT JOIN Fueling ON VehicleId = Vehicle._id ORDER BY Name, Mileage", null);
    final List<String> rows = new ArrayList<>();
    while (cursor.moveToNext()) {
      rows.add(cursor.getString(0) + ";" + cursor.getString(1) + ";" + cursor.getString(2) + ";"
          + cursor.getString(3) + ";" + cursor.getString(4) + ";" + cursor.getString(5) + ";" + cursor.getString(6));
    }
    cursor.close();
    return rows;
  }

  /**
   * Data that a successful import must remove, inserted directly through the helper.
   */
  private void otherData() {
    final SQLiteDatabase database = app.database();
    final long old = ConsumptionDatabaseHelper.insertVehicle(database, "Old", "O 1");
    ConsumptionDatabaseHelper.insertFueling(database, old, 100, "2024-01-01", 10, 15, true);
  }

  /** The menu entry, then the document picker's answer, handed back as Android does. */
  private void pick(int entry, int requestCode, Uri chosen) {
    app.menu(entry);
    final IntentForResult picker = shadowOf(app.main).getNextStartedActivityForResult();
    assertEquals(requestCode, picker.requestCode);
    // The picker covers the main screen, so the activity is paused and stopped, gets RESULT_OK
    // with the chosen Uri as data, and is then restarted and resumed.
    app.controller.pause().stop();
    shadowOf(app.main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
    app.controller.restart().resume();
    idle();
  }

  private void importFile(Uri chosen) {
    pick(R.id.action_import, 456, chosen);
    AlertDialog confirm = null;
    // Searched by the import title among all shown dialogs rather than taking the latest; without
    // a match confirm stays null and the click fails the test.
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      if (shown instanceof AlertDialog && app.main.getString(R.string.doimport).equals(title((AlertDialog) shown))) {
        confirm = (AlertDialog) shown;
      }
    }
    click(confirm, AlertDialog.BUTTON_POSITIVE);
  }

  private String export() throws Exception {
    final File chosen = new File(app.main.getCacheDir(), "chosen.csv");
    pick(R.id.action_export, 789, Uri.fromFile(chosen));
    // The progress dialog must already be dismissed and the success toast shown.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals("File created", toast());
    return new String(Files.readAllBytes(chosen.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void exportWritesUnitVehiclesAndFuelingsToTheChosenFile() throws Exception {
    app.firstVehicle("Car", "AB 123");
    final SQLiteDatabase database = app.database();
    // Inserted in falling mileage order for vehicle id 1, which firstVehicle gave to Car in a
    // fresh database, so the export must sort them to match FILE.
    ConsumptionDatabaseHelper.insertFueling(database, 1, 10500, "2024-03-20", 20, 30, true);
    ConsumptionDatabaseHelper.insertFueling(database, 1, 10000, "2024-03-01", 40, 60, true);
    app.addVehicle("Bus", "B 7");
    ConsumptionDatabaseHelper.insertFueling(database, 2, 500, "2024-03-05", 50, 70, false);
    MainActivity.unit = 2;
    assertEquals(FILE, export());
  }

  @Test
  public void importReplacesAllDataAndSwitchesToTheFileUnit() throws Exception {
    otherData();
    // The extra trailing newline leaves a blank last line, which import accepts.
    importFile(Uri.fromFile(file("in.csv", FILE + "\n")));
    assertEquals(app.main.getString(R.string.importdone), toast());
    assertEquals(List.of("Bus;B 7;500;2024-03-05;50;70;0", "Car;AB 123;10000;2024-03-01;40;60;1",
        "Car;AB 123;10500;2024-03-20;20;30;1"), rows());
    // The file's unit replaces the current one in the labels and the stored preference, and the
    // spinner holds just the two imported vehicles.
    assertEquals(2, MainActivity.unit);
    assertEquals("mpg", app.text(R.id.txtConsColumn));
    assertEquals(2, ((android.widget.Spinner) app.main.findViewById(R.id.spnVehicleId)).getCount());
    assertEquals(2, app.main.getPreferences(0).getInt("Unit", 0));
  }

  @Test
  public void exportReadBackByImportGivesTheSameData() throws Exception {
    importFile(Uri.fromFile(file("in.csv", FILE)));
    final List<String> imported = rows();
    final String exported = export();
    // Other data is added in between, so the second import must replace it for the rows to match.
    otherData();
    importFile(Uri.fromFile(file("again.csv", exported)));
    assertEquals(imported, rows());
  }

  @Test
  public void badLineOrUnreadableFileIsReported() throws Exception {
    otherData();
    final List<String> before = rows();
    // A Uri to a file that does not exist: the toast names the file and the stored data stays as
    // it was.
    importFile(Uri.fromFile(new File(app.main.getCacheDir(), "missing.csv")));
    assertTrue(toast(), toast().contains("missing.csv"));
    assertEquals(before, rows());

    // Then an unknown line tag, a volume that is not a number, and a V line missing its plate each
    // give the same format message.
    importFile(Uri.fromFile(file("bad.csv", "U;1\nX;Bus\n")));
    assertEquals("Invalid file format.", toast());
    importFile(Uri.fromFile(file("number.csv", "U;1\nV;Bus;B 7\nF;500;2024-03-05;fifty;70.0;0\n")));
    assertEquals("Invalid file format.", toast());
    importFile(Uri.fromFile(file("column.csv", "U;1\nV;Bus\n")));
    assertEquals("Invalid file format.", toast());
  }

  @Test
  public void cancelledImportEmptiesTheTablesAndExportWritesNothing() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(background::add);
    otherData();
    importFile(Uri.fromFile(file("in.csv", FILE)));
    // After confirming, the latest dialog is the progress dialog; its negative button cancels.
    click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    background.forEach(Runnable::run);
    idle();
    assertEquals(app.main.getString(R.string.importcancelled), toast());
    // The cancelled import leaves both tables empty, so the old data is gone and nothing of the
    // file is kept, and MainActivity.unit ends at 1 rather than the file's 2.
    assertEquals(List.of(), rows());
    assertEquals(1, MainActivity.unit);

    app.addVehicle("Car", "AB 123");
    final File chosen = new File(app.main.getCacheDir(), "chosen.csv");
    pick(R.id.action_export, 789, Uri.fromFile(chosen));
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);
    // Cancelling the export through its progress dialog, then running the queued work, must
    // dismiss the dialog and leave no file at the chosen place.
    click((AlertDialog) progress, AlertDialog.BUTTON_NEGATIVE);
    background.forEach(Runnable::run);
    idle();
    assertFalse(progress.isShowing());
    assertFalse(chosen.exists());
  }

  @Test
  public void providerServesTheExportFileAndTheMessageDialogShowsItsPath() throws Exception {
    final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    // Pointing external storage at the parent of the public Documents directory places the export
    // file under the external storage root.
    ShadowEnvironment.setExternalStorageDirectory(documents.getParentFile().toPath());
    documents.mkdirs();
    final File export = new File(documents, "consumption.csv");
    Files.write(export.toPath(), FILE.getBytes(StandardCharsets.UTF_8));

    // The provider turns the file into a content Uri under its authority, and reading it through
    // the ContentResolver gives back the same bytes.
    final Uri uri = FileProv.getUriForFile(app.main, "de.nornera.consumption.provider", export);
    assertEquals("content", uri.getScheme());
    assertEquals("de.nornera.consumption.provider", uri.getAuthority());
    try (InputStream in = app.main.getContentResolver().openInputStream(uri)) {
      assertEquals(FILE, new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    // showMessage joins the error parts around the given path into the message checked below.
    DialogHelper.showMessage(app.main, export.getAbsolutePath());
    idle();
    assertEquals("The file could not be written for want of access: " + export.getAbsolutePath()
        + ". Allow the storage permission in the app's settings.", shadowOf(AppDriver.dialog()).getMessage().toString());
  }
}

package de.nornera.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user does: the launcher start, menus, dialogs and FueledActivity. */
final class AppDriver {
  ActivityController<MainActivity> controller;
  MainActivity main;

  /** Starts the app from the launcher intent, as a fresh process would. */
  AppDriver() {
    MainActivity.unit = 0;
    MainActivity.darkTheme = false;
    final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("de.nornera.consumption");
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    main = controller.get();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Closes the app and starts it again. */
  AppDriver restart() {
    controller.pause().stop().destroy();
    return new AppDriver();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String title(AlertDialog dialog) {
    return shadowOf(dialog).getTitle().toString();
  }

  static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  /** Checks the radio button at that position in the shown dialog. */
  static void choose(int radio) {
    ((RadioButton) views(shadowOf(dialog()).getView(), RadioButton.class).get(radio)).setChecked(true);
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  void menu(int id) {
    assertTrue(shadowOf(main).clickMenuItem(id));
    idle();
  }

  String text(int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  SQLiteDatabase database() {
    return new ConsumptionDatabaseHelper(main).getWritableDatabase();
  }

  static List<View> views(View view, Class<?> type) {
    final List<View> found = new ArrayList<>();
    if (type.isInstance(view)) {
      found.add(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        found.addAll(views(((ViewGroup) view).getChildAt(i), type));
      }
    }
    return found;
  }

  /** Types a name and plate into the shown vehicle dialog and saves it. */
  static void saveVehicle(String name, String plate) {
    final AlertDialog dialog = dialog();
    final List<View> edits = views(shadowOf(dialog).getView(), EditText.class);
    ((EditText) edits.get(0)).setText(name);
    ((EditText) edits.get(1)).setText(plate);
    click(dialog, AlertDialog.BUTTON_POSITIVE);
  }

  /** The first launch: the units dialog saved as it is, then the first vehicle. */
  void firstVehicle(String name, String plate) {
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    saveVehicle(name, plate);
  }

  void addVehicle(String name, String plate) {
    menu(R.id.action_newvehicle);
    saveVehicle(name, plate);
  }

  /** The add button, or a tap on a row of the list, opens FueledActivity over the main screen. */
  Fueling openFueling(Runnable tap) {
    tap.run();
    final IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(123, started.requestCode);
    controller.pause();
    final ActivityController<FueledActivity> fueled =
        Robolectric.buildActivity(FueledActivity.class, started.intent).setup();
    controller.stop();
    idle();
    return new Fueling(fueled, started.intent);
  }

  Fueling openNewFueling() {
    return openFueling(() -> main.findViewById(R.id.imageButtonAdd).performClick());
  }

  Fueling openRow(int position) {
    final android.widget.ListView list = main.findViewById(R.id.lstFueling);
    shadowOf(list).populateItems();
    return openFueling(() -> shadowOf(list).performItemClick(position));
  }

  /** Records a fueling through FueledActivity and returns to the main screen. */
  void fuel(int mileage, String date, String volume, String amount, boolean full) {
    final Fueling fueling = openNewFueling();
    fueling.fill(mileage, date, volume, amount, full);
    fueling.save();
    assertTrue(toast(), fueling.activity.isFinishing());
    fueling.close();
  }

  /** FueledActivity, started for a result by MainActivity. */
  final class Fueling {
    final ActivityController<FueledActivity> controller;
    final FueledActivity activity;
    final Intent intent;

    Fueling(ActivityController<FueledActivity> controller, Intent intent) {
      this.controller = controller;
      this.activity = controller.get();
      this.intent = intent;
    }

    EditText edit(int id) {
      return activity.findViewById(id);
    }

    /** Picks the date in the date dialog; date is yyyy-MM-dd. */
    void date(String date) {
      activity.findViewById(R.id.txtDate).performClick();
      final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
      picker.updateDate(Integer.parseInt(date.substring(0, 4)),
          Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)));
      picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
      idle();
    }

    void fill(int mileage, String date, String volume, String amount, boolean full) {
      date(date);
      edit(R.id.edtMileage).setText(mileage == 0 ? "" : String.valueOf(mileage));
      edit(R.id.edtVolume).setText(volume);
      edit(R.id.edtAmount).setText(amount);
      ((CheckBox) activity.findViewById(R.id.chkFull)).setChecked(full);
    }

    void save() {
      activity.findViewById(R.id.btnSave).performClick();
      idle();
    }

    /** Closes FueledActivity and returns to MainActivity in Android's order. */
    void close() {
      if (!activity.isFinishing()) {
        activity.finish();
      }
      controller.pause().stop().destroy();
      shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
      AppDriver.this.controller.restart().resume();
      idle();
    }
  }
}

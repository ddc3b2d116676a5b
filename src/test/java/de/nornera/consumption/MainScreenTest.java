/*
 * Checks the main screen through its menus and dialogs: the unit choice and its labels, adding,
 * editing and deleting vehicles, the cleaning of typed text, the decimal toggle, the theme, the
 * permission dialogs and the website entry. Several tests relaunch with AppDriver.restart, which
 * resets the static unit and theme, so what they read afterwards comes from what the app stored.
 */
package de.nornera.consumption;

import static de.nornera.consumption.AppDriver.choose;
import static de.nornera.consumption.AppDriver.click;
import static de.nornera.consumption.AppDriver.dialog;
import static de.nornera.consumption.AppDriver.title;
import static de.nornera.consumption.AppDriver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Units, vehicles, decimals, theme, permission and website. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  /**
   * Not final, since restart hands back a new driver for the relaunched app.
   */
  private AppDriver app = new AppDriver();

  /**
   * The unit number, then the consumption, volume and mileage column headers.
   */
  private String labels() {
    return MainActivity.unit + " " + app.text(R.id.txtConsColumn) + ", " + app.text(R.id.txtVolumeColumn)
        + ", " + app.text(R.id.txtMileageColumn);
  }

  private List<String> vehicles() {
    final Spinner spinner = app.main.findViewById(R.id.spnVehicleId);
    final List<String> labels = new ArrayList<>();
    for (int i = 0; i < spinner.getCount(); i++) {
      // Each spinner item is a cursor row whose column 1 holds the shown label, such as Car (AB
      // 123).
      labels.add(((Cursor) spinner.getItemAtPosition(i)).getString(1));
    }
    return labels;
  }

  private String selected() {
    return ((Cursor) ((Spinner) app.main.findViewById(R.id.spnVehicleId)).getSelectedItem()).getString(1);
  }

  @Test
  public void theFourUnitChoicesGiveUnitsOneFourTwoThreeAndTheirLabels() {
    app.firstVehicle("Car", "AB 123");
    final String[] expected = {"1 l/100 km, Litres, km", "4 km/l, Litres, km", "2 mpg, Litres, mi", "3 mpg, Gallons, mi"};
    // Radio positions 0 to 3 map to units 1, 4, 2 and 3; the settings entry stays usable because
    // no fueling exists yet.
    for (int radio = 0; radio < 4; radio++) {
      app.menu(R.id.action_settings);
      choose(radio);
      click(dialog(), AlertDialog.BUTTON_NEUTRAL);
      assertEquals(expected[radio], labels());
    }
  }

  @Test
  public void unitIsStoredAndItsEntryHidesOnceAFuelingExists() {
    // Picked in the first-launch units dialog, which firstVehicle then saves.
    choose(3);
    app.firstVehicle("Car", "AB 123");
    assertTrue(shadowOf(app.main).getOptionsMenu().findItem(R.id.action_settings).isVisible());
    app.fuel(10000, "2024-03-01", "10", "15", true);
    assertFalse(shadowOf(app.main).getOptionsMenu().findItem(R.id.action_settings).isVisible());

    // The restart resets MainActivity.unit to 0, so the gallon labels prove the unit was stored.
    app = app.restart();
    assertEquals("3 mpg, Gallons, mi", labels());
  }

  @Test
  public void addedVehiclesAreListedAndTheNewOneSelected() {
    // The add button stays invisible until a vehicle exists.
    assertEquals(View.INVISIBLE, app.main.findViewById(R.id.imageButtonAdd).getVisibility());
    app.firstVehicle("Car", "AB 123");
    assertEquals(View.VISIBLE, app.main.findViewById(R.id.imageButtonAdd).getVisibility());
    app.addVehicle("Bus", "B 7");
    // The spinner sorts by name and selects each newly added vehicle wherever it sorts.
    assertEquals(List.of("Bus (B 7)", "Car (AB 123)"), vehicles());
    assertEquals("Bus (B 7)", selected());
    app.addVehicle("Van", "V 1");
    assertEquals("Van (V 1)", selected());
  }

  @Test
  public void emptyFieldsAndUsedNamesOrPlatesAreRefusedOnAddAndEdit() {
    app.firstVehicle("Car", "AB 123");
    // An empty plate is refused, and so is a name or a plate already used by another vehicle;
    // nothing is added.
    app.addVehicle("Bus", "");
    assertEquals(app.main.getString(R.string.errnotempty), toast());
    app.addVehicle("Car", "X 1");
    assertEquals(app.main.getString(R.string.errduplicate), toast());
    app.addVehicle("Bus", "AB 123");
    assertEquals(app.main.getString(R.string.errduplicate), toast());
    assertEquals(List.of("Car (AB 123)"), vehicles());

    app.addVehicle("Bus", "B 7");
    // The edit dialog is filled from the selected vehicle, Bus, and refuses another vehicle's
    // plate as the add dialog does.
    app.menu(R.id.action_editvehicle);
    final List<View> edits = AppDriver.views(shadowOf(dialog()).getView(), EditText.class);
    assertEquals("Bus", ((EditText) edits.get(0)).getText().toString());
    assertEquals("B 7", ((EditText) edits.get(1)).getText().toString());
    AppDriver.saveVehicle("Bus", "AB 123");
    assertEquals(app.main.getString(R.string.errduplicate), toast());
    app.menu(R.id.action_editvehicle);
    AppDriver.saveVehicle("Coach", "C 8");
    assertEquals(List.of("Car (AB 123)", "Coach (C 8)"), vehicles());
  }

  @Test
  public void typedTextIsSanitized() {
    app.firstVehicle("Big \"Car\"; <1> & 2\nnew", "A;B");
    // From the expected label: double quotes become single, semicolons commas, angle brackets
    // hyphens, an ampersand a plus and a newline a full stop.
    assertEquals(List.of("Big 'Car', -1- + 2.new (A,B)"), vehicles());
  }

  @Test
  public void deletingAVehicleRemovesItsFuelingsAndTheLastHidesTheAddButton() {
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-01", "40", "60", true);
    app.addVehicle("Bus", "B 7");
    app.fuel(500, "2024-03-01", "50", "70", true);

    app.menu(R.id.action_editvehicle);
    // The negative button of the edit dialog leads to a confirmation whose positive button deletes
    // the selected vehicle together with its fuelings.
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of("Car (AB 123)"), vehicles());
    assertEquals(1, ConsumptionDatabaseHelper.countFuelings(app.database()));
    assertEquals(View.VISIBLE, app.main.findViewById(R.id.imageButtonAdd).getVisibility());

    app.menu(R.id.action_editvehicle);
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    // With the last vehicle gone both tables are empty and the add button hides again.
    assertEquals(0, ConsumptionDatabaseHelper.countVehicles(app.database()));
    assertEquals(0, ConsumptionDatabaseHelper.countFuelings(app.database()));
    assertEquals(View.INVISIBLE, app.main.findViewById(R.id.imageButtonAdd).getVisibility());
  }

  @Test
  public void longPressTogglesTheDecimalsAndTheChoiceIsKept() {
    app.firstVehicle("Car", "AB 123");
    app.fuel(10000, "2024-03-01", "40", "60", true);
    app.fuel(10500, "2024-03-20", "40", "60", true);
    // 40 litres over 500 km show as 8.0; a long press switches to two decimals, which survives a
    // restart and switches back.
    assertEquals("8.0", app.text(R.id.txtTotalConsumption));
    app.main.findViewById(R.id.txtTotalConsumption).performLongClick();
    assertEquals("8.00", app.text(R.id.txtTotalConsumption));

    app = app.restart();
    assertEquals("8.00", app.text(R.id.txtTotalConsumption));
    app.main.findViewById(R.id.txtTotalConsumption).performLongClick();
    assertEquals("8.0", app.text(R.id.txtTotalConsumption));
  }

  @Test
  public void darkThemeIsStoredAndUsedOnTheNextStart() {
    app.firstVehicle("Car", "AB 123");
    app.menu(R.id.action_selecttheme);
    choose(1);
    // Radio 1 is the dark theme, saved with a hint toast; after a restart both activities use
    // DarkTheme and the date icon is the white one.
    click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    assertEquals(app.main.getString(R.string.themehint), toast());

    app = app.restart();
    assertEquals(R.style.DarkTheme, (int) shadowOf(app.main).callGetThemeResId());
    final AppDriver.Fueling fueling = app.openNewFueling();
    assertEquals(R.style.DarkTheme, (int) shadowOf(fueling.activity).callGetThemeResId());
    assertEquals(R.drawable.ic_date_range_white_24dp, shadowOf(
        ((ImageView) fueling.activity.findViewById(R.id.imgDate)).getDrawable()).getCreatedFromResId());
  }

  @Test
  public void declinedPermissionShowsItsNoticeThenTheFirstLaunchDialogs() {
    // On the first launch, before the units dialog is saved, the permission entry shows its
    // explanation.
    app.menu(R.id.action_get_permissions);
    assertEquals("This app needs the permission Storage to import and export files.",
        shadowOf(dialog()).getMessage().toString());
    // Declining records PermStorageDeclined and shows a notice; once that is dismissed the pending
    // units dialog comes back.
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(app.main.getString(R.string.disabled_functionality), title(dialog()));
    assertEquals(app.main.getString(R.string.nostoragepermission), shadowOf(dialog()).getMessage().toString());
    assertTrue(app.main.getPreferences(0).getBoolean("PermStorageDeclined", false));
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(app.main.getString(R.string.selectunits), title(dialog()));

    app.menu(R.id.action_get_permissions);
    // Accepting opens the app's details screen in the system settings, and nothing else is
    // started.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    final Intent settings = shadowOf(app.main).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:de.nornera.consumption", settings.getDataString());
    assertNull(shadowOf(app.main).getNextStartedActivity());
  }

  @Test
  public void websiteEntryOpensTheSite() {
    app.menu(R.id.action_nornera);
    // The website entry starts a VIEW intent for the site.
    final Intent site = shadowOf(app.main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, site.getAction());
    assertEquals("https://app-developer.example", site.getDataString());
  }
}

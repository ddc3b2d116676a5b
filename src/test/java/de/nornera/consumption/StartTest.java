/*
 * A Robolectric test that resolves the package's launcher intent, checks that it targets
 * MainActivity, and starts that activity through the full setup lifecycle. It then walks the
 * first-launch sequence. The units dialog must appear first, and clicking its neutral button must
 * lead to the new-vehicle dialog.
 */
package de.nornera.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher intent starts MainActivity and a first launch asks for units, then a vehicle. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void launcherStartsMainActivityWithFirstLaunchDialogs() {
    // The package name must match the application id, or the lookup finds no launch intent.
    final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("de.nornera.consumption");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

    final MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    // Runs tasks queued on the main looper during setup before the title, views and dialog are
    // checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Consumption (v6.1)", main.getTitle().toString());
    assertNotNull((Spinner) main.findViewById(R.id.spnVehicleId));
    assertEquals("l/100 km", ((TextView) main.findViewById(R.id.txtConsColumn)).getText().toString());

    final AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.selectunits), shadowOf(units).getTitle().toString());
    // Clicking the neutral button and idling again lets the follow-up dialog be shown before it is
    // looked up.
    units.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // Taking the latest dialog again proves the new-vehicle prompt replaced the units prompt,
    // which fixes their order.
    final AlertDialog vehicle = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.newvehicle), shadowOf(vehicle).getTitle().toString());
    System.out.println("Started " + launch.getComponent().getShortClassName() + ": \"" + main.getTitle()
        + "\", dialogs \"" + shadowOf(units).getTitle() + "\" then \"" + shadowOf(vehicle).getTitle() + "\"");
  }
}

/*
 * Runs the app under Robolectric's television qualifier and checks that the TV theme is applied
 * and the menu image button is visible. Clicking that button opens a popup menu in which theme
 * selection is hidden. Choosing the new-vehicle item must then show the new-vehicle dialog.
 */
package de.nornera.consumption;

import static de.nornera.consumption.AppDriver.dialog;
import static de.nornera.consumption.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** On a television the menu button opens the menu as a popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TelevisionTest {

  @Test
  public void menuButtonOpensThePopupMenu() {
    final AppDriver app = new AppDriver();
    // The television qualifier must select the TV theme resource, not the default app theme.
    assertEquals(R.style.AppThemeTV, (int) shadowOf(app.main).callGetThemeResId());
    final View button = app.main.findViewById(R.id.imgButtonMenu);
    assertEquals(View.VISIBLE, button.getVisibility());

    button.performClick();
    final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertFalse(popup.getMenu().findItem(R.id.action_selecttheme).isVisible());
    // The shadow's stored listener is called directly with the new-vehicle item, because the test
    // does not tap the popup.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_newvehicle));
    AppDriver.idle();
    // The title of the latest dialog must be the new-vehicle string.
    assertEquals(app.main.getString(R.string.newvehicle), title(dialog()));
  }
}

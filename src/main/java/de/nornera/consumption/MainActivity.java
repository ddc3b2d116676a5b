/*
 * Shows the fueling log of the vehicle chosen in a spinner, with per-fill and total consumption in
 * one of four units, and offers vehicle editing, unit and theme choice, and CSV import and export
 * through the options menu or, on TV devices, a popup of the same menu. The SQLite database opened
 * in onCreate is shared by every method and closed in onDestroy. updateStatistics reruns a SQL
 * query whose MilMin and Cons columns FuelingAdapter turns into per-row averages. Listeners are
 * attached in onStart and removed in onStop, and child screens and document pickers report back
 * through onActivityResult by request code. On a first launch the units dialog leads into the
 * new-vehicle dialog.
 */
package de.nornera.consumption;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import callbacks.ImportCallback;
import app.ui.DialogHelper;
import app.ui.PermissionCallback;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements PermissionCallback so the permission dialog can report a refusal through
 * onPermissionDenied, and ImportCallback because this activity is passed to ImportTask, which
 * reports the unit read from the file through onImportFinished.
 */
public class MainActivity extends Activity implements PermissionCallback, ImportCallback {

  /**
   * Opened writable in onCreate, passed to every query here and to the helper's static methods,
   * and closed in onDestroy.
   */
  private SQLiteDatabase database;
  private Context context;
  /**
   * Stays null until onCreateOptionsMenu runs, which is why updateMenuState does nothing for a
   * null menu.
   */
  private Menu optionsMenu = null;
  private SimpleCursorAdapter vehicleAdapter;
  private SimpleCursorAdapter fuelingAdapter;
  private Spinner vehicleSpinner;
  private TextView totalConsumptionView;
  private TextView consumptionColumnView;
  private TextView volumeColumnView;
  private TextView mileageColumnView;
  private TextView volumeSumView;
  private TextView amountSumView;
  private ImageView menuButton;
  private ImageView addButton;
  private ListView fuelingList;
  /**
   * Activity-private preferences holding VehicleId, Unit, Decimals, DarkTheme and
   * PermStorageDeclined.
   */
  private SharedPreferences preferences;
  /**
   * Fraction digits for consumption figures, 1 or 2, switched by a long press on the total.
   */
  private int decimals;
  // Unit: 1 = L/100 km, 2 = Miles per imperial gallon, 3 = Miles per US gallon, 4 = km per litre.
  static int unit;
  /**
   * Read from the DarkTheme preference in onCreate; the theme dialog updates it at once, but the
   * theme itself is applied only when onCreate runs again.
   */
  static boolean darkTheme;
  /**
   * Recomputed in each onStart; true on Android 13 and later and below 6.0, where no runtime check
   * is made.
   */
  private boolean storagePermissionGranted;
  /**
   * Set when the user refuses storage access so the permission dialog is not repeated at each
   * start; cleared by the get-permissions menu entry and persisted.
   */
  private boolean permStorageDeclined;
  // Used to skip checks for vehicles/permissions when returning from import SAF activity.
  private boolean importPending;
  // Export/import file for Android versions before 13.
  private File exportFile;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    database.close();
    final Editor editor = preferences.edit();
    // Stores the spinner position, not the row id, under VehicleId; onCreate passes it back to
    // setSelection.
    editor.putInt("VehicleId", vehicleSpinner.getSelectedItemPosition());
    editor.putInt("Unit", unit);
    editor.putBoolean("PermStorageDeclined", permStorageDeclined);
    editor.apply();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Detaches the listeners attached in onStart so none fire while the activity is stopped;
    // onStart creates fresh ones on return.
    if (menuButton != null) {
      menuButton.setOnClickListener(null);
    }
    vehicleSpinner.setOnItemSelectedListener(null);
    fuelingList.setOnItemClickListener(null);
    addButton.setOnClickListener(null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 123 is the fueling screen started by openFuelingActivity; refreshing the statistics picks up
    // any entry added, edited or deleted there.
    if (requestCode == 123) {
      // Fueling closed.
      updateStatistics(database, vehicleSpinner.getSelectedItemId());
    } else if (requestCode == 456) {
      // 456 is the file picker from launchFilePicker; the import runs only after the user
      // confirms, reading the chosen document through its URI string.
      if (resultCode == RESULT_OK) {
        // Keeps the flag set so a following onStart again skips the first-launch units dialog.
        importPending = true;
        if (data == null) {
          Toast.makeText(context, "Internal error (No data).", Toast.LENGTH_LONG).show();
        } else {
          final AlertDialog.Builder dialog = new Builder(context);
          dialog.setTitle(R.string.doimport);
          dialog.setMessage(R.string.importmsg);
          dialog.setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              // ImportTask calls back into onImportFinished, which refreshes units, menu, vehicles
              // and list.
              new ImportTask(context, MainActivity.this, data.getDataString()).execute();
            }
          });
          dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
          dialog.show();
        }
      }
    } else if (requestCode == 789) {
      // 789 is the document creator used for export on Android 13 and later; a cancelled picker
      // returns no data, so nothing is written.
      if (data == null) {
        return;
      }
      new ExportTask(context, data.getDataString()).execute();

    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    context = this;
    preferences = getPreferences(MODE_PRIVATE);
    // Check for operating system theme only on initial start.
    final boolean darkModePreference = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES && !DialogHelper.isTelevisionDevice(context) && !DialogHelper.isFireTv(context);
    // The system night mode counts only while no DarkTheme preference is stored; devices detected
    // as TVs by either helper check never start dark by default.
    darkTheme = preferences.getBoolean("DarkTheme", darkModePreference);

    // The theme must be set before super.onCreate and setContentView so the inflated views use it.
    if (darkTheme) {
      setTheme(R.style.DarkTheme);
    } else if (DialogHelper.isTelevisionDevice(context)) {
      setTheme(R.style.AppThemeTV);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    setTitle(getString(R.string.app_name) + " (v6.1)");

    final ConsumptionDatabaseHelper helper = new ConsumptionDatabaseHelper(this);
    database = helper.getWritableDatabase();

    vehicleSpinner = findViewById(R.id.spnVehicleId);
    // reloadVehicles aliases the joined name and plate as Name, which this mapping shows in each
    // spinner row.
    final String[] vehicleFrom = new String[] {"Name"};
    final int[] vehicleTo = new int[] {android.R.id.text1};
    // Created with a null cursor; reloadVehicles in onStart supplies the rows.
    vehicleAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, null, vehicleFrom, vehicleTo,
        CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    vehicleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    vehicleSpinner.setAdapter(vehicleAdapter);

    totalConsumptionView = findViewById(R.id.txtTotalConsumption);
    consumptionColumnView = findViewById(R.id.txtConsColumn);
    volumeColumnView = findViewById(R.id.txtVolumeColumn);
    mileageColumnView = findViewById(R.id.txtMileageColumn);
    fuelingList = findViewById(R.id.lstFueling);
    volumeSumView = findViewById(R.id.txtVolumeSum);
    amountSumView = findViewById(R.id.txtAmountSum);

    // FuelingAdapter.bindView fills every row view itself, so this from/to mapping only satisfies
    // the SimpleCursorAdapter constructor.
    final String[] fuelingFrom = new String[] {"Date", "Volume", "Amount", "Full", "Mileage"};
    final int[] fuelingTo = new int[] {R.id.txtDate, R.id.txtVolume, R.id.txtAmount, R.id.txtFull, R.id.txtMileage};
    fuelingAdapter = new FuelingAdapter(context, R.layout.fueling_one_line, null, fuelingFrom, fuelingTo, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    fuelingList.setAdapter(fuelingAdapter);

    menuButton = findViewById(R.id.imgButtonMenu);
    addButton = findViewById(R.id.imageButtonAdd);

    // Position stored by onDestroy; -1 means nothing was stored yet.
    final int vehiclePosition = preferences.getInt("VehicleId", -1);
    if (vehiclePosition != -1) {
      vehicleSpinner.setSelection(vehiclePosition);
    }
    // Defaults to 1, litres per 100 km, on a first start.
    unit = preferences.getInt("Unit", 1);
    updateUnitLabels();
    // Defaults to one fraction digit until the user long-presses the total.
    decimals = preferences.getInt("Decimals", 1);
    permStorageDeclined = preferences.getBoolean("PermStorageDeclined", false);

    // From Android 13 on, import and export go through the document picker, so no fixed file is
    // kept; older versions use consumption.csv in Documents on Android 11 and 12, or in the
    // storage root before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      exportFile = null;
    } else {
      final File baseDirectory;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        baseDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
      } else {
        baseDirectory = Environment.getExternalStorageDirectory();
      }
      exportFile = new File(baseDirectory, "consumption.csv");
    }

    // Starts cleared; it is set again only when a file picker is launched or returns a result.
    importPending = false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    // Kept so later changes to vehicles, fuelings or the permission can update the entries without
    // recreating the menu.
    optionsMenu = menu;

    updateMenuState(menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shares handleMenuItem with the TV popup menu so both menus behave alike.
    return handleMenuItem(item);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // TV devices get an on-screen menu button that opens a popup of the same menu; other devices
    // hide it.
    if (DialogHelper.isTelevisionDevice(context)) {
      if (menuButton != null) {
        menuButton.setVisibility(View.VISIBLE);
      }

      if (menuButton != null) {
        menuButton.setOnClickListener(new MenuButtonClickListener());
      }
    } else {
      if (menuButton != null) {
        menuButton.setVisibility(View.GONE);
      }
    }

    vehicleSpinner.setOnItemSelectedListener(new VehicleSelectedListener());
    totalConsumptionView.setOnLongClickListener(new DecimalsToggleListener());
    fuelingList.setOnItemClickListener(new FuelingItemClickListener());
    addButton.setOnClickListener(new AddButtonClickListener());

    // Requeried on every start so vehicles changed by an import show up.
    reloadVehicles();

    // Make plus button visible only if there are vehicles to which entries can be added to.
    if (ConsumptionDatabaseHelper.countVehicles(database) != 0) {
      addButton.setVisibility(View.VISIBLE);
    } else {
      addButton.setVisibility(View.INVISIBLE);
    }

    // Android 13 and later use the document picker and need no storage permission; below 6.0 the
    // permission is granted at install time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      storagePermissionGranted = true;
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      storagePermissionGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    } else {
      storagePermissionGranted = true;
    }

    // Asks only while the user has not refused before; a refusal arrives through
    // onPermissionDenied.
    if (!storagePermissionGranted && !permStorageDeclined) {
      DialogHelper.showPermissionDialog(context, 1, this);
    }

    // Skipped while the permission question is open, so the first-launch dialogs do not stack on
    // top of it; after a refusal onPermissionDenied starts them instead.
    if (storagePermissionGranted || permStorageDeclined) {
      // Enablement of menu entries depends on last permission query.
      updateMenuState(optionsMenu);

      // Perform the check for first launch (no suspension).
      if (ConsumptionDatabaseHelper.countVehicles(database) == 0) {
        // Skip vehicle questions if we ask user to select a file.
        if (!importPending) {
          // With no vehicle yet, the units dialog opens and closing it opens the new-vehicle
          // dialog.
          showUnitsDialog(true);
        } else {
          importPending = false;
        }
      }
    }
  }

  @Override
  public void onPermissionDenied(int permissionType) {
    // The refusal is persisted here rather than only in onDestroy, which is not guaranteed to run.
    storagePermissionGranted = false;
    permStorageDeclined = true;
    final AlertDialog.Builder storagePermDeniedDialog = new Builder(context);
    storagePermDeniedDialog.setTitle(R.string.disabled_functionality).setMessage(R.string.nostoragepermission)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        }).setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The OK button calls cancel, so this listener runs for OK and Back alike and
            // continues first-launch setup when no vehicle exists.
            if (ConsumptionDatabaseHelper.countVehicles(database) == 0) {
              showUnitsDialog(true);
            }
          }
        });
    final AlertDialog dialog = storagePermDeniedDialog.create();
    dialog.show();

    final Editor editor = preferences.edit();
    editor.putBoolean("PermStorageDeclined", permStorageDeclined);
    editor.apply();
  }

  @Override
  public void onImportFinished(int selectedUnit) {
    // The unit reported by the import replaces the current one; labels and the stored Unit change
    // only when the two differ.
    if (MainActivity.unit != selectedUnit) {
      MainActivity.unit = selectedUnit;
      updateUnitLabels();
      // Store last used unit.
      final Editor editor = preferences.edit();
      editor.putInt("Unit", MainActivity.unit);
      editor.apply();
    }

    // Vehicles and fuelings may have changed, so menu entries, spinner and list are all refreshed.
    updateMenuState(optionsMenu);
    reloadVehicles();
    updateStatistics(database, vehicleSpinner.getSelectedItemId());
  }

  private void updateStatistics(SQLiteDatabase database, long vehicleId) {
    // A result of -1 means no figure can be given; the total is then cleared instead of showing
    // -1.
    final double totalConsumption = ConsumptionDatabaseHelper.calculateConsumption(database, vehicleId, unit);

    if (totalConsumption != -1) {
      // Locale.ENGLISH keeps a dot as the decimal separator; with decimals 2 a value of 7.456
      // shows as 7.46.
      totalConsumptionView.setText(String.format(Locale.ENGLISH, "%." + decimals + "f", totalConsumption));
    } else {
      totalConsumptionView.setText("");
    }

    volumeSumView.setText(String.format("%.0f", ConsumptionDatabaseHelper.getTotalVolumeForVehicle(database, vehicleId)));
    // The layout in use may lack the amount sum view, hence the null check.
    if (amountSumView != null) {
      amountSumView.setText(String.format("%.0f", ConsumptionDatabaseHelper.getTotalAmountForVehicle(database, vehicleId)));
    }

    // changeCursor closes the adapter's previous cursor, so each refresh leaves only the new
    // query's cursor open.
    final Cursor cursor = database.rawQuery(buildFuelingQuery(vehicleId), null);
    fuelingAdapter.changeCursor(cursor);
    fuelingAdapter.notifyDataSetChanged();
  }

  private void updateMenuState(Menu menu) {
    if (menu != null) {
      // Adding fuelings and editing a vehicle both need a vehicle, so they are disabled while none
      // exists.
      menu.findItem(R.id.action_fueled).setEnabled(ConsumptionDatabaseHelper.countVehicles(database) != 0);

      menu.findItem(R.id.action_editvehicle).setEnabled(ConsumptionDatabaseHelper.countVehicles(database) != 0);
      final long countFuelings = ConsumptionDatabaseHelper.countFuelings(database);
      // The units entry is shown only while no fueling exists; saving a unit updates just the
      // preference and labels, leaving stored readings as they are.
      menu.findItem(R.id.action_settings).setVisible(countFuelings == 0);

      if (storagePermissionGranted) {
        // Before KitKat there is no document picker, so import is possible only when the fixed
        // file exists; exportFile is always set on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          menu.findItem(R.id.action_import).setEnabled(true);
        } else {
          menu.findItem(R.id.action_import).setEnabled(exportFile.exists());
        }
      } else {
        menu.findItem(R.id.action_import).setEnabled(false);
      }

      // Export needs storage access and at least one vehicle.
      menu.findItem(R.id.action_export).setEnabled(storagePermissionGranted && ConsumptionDatabaseHelper.countVehicles(database) != 0);
      // The get-permissions entry appears only while access is missing, giving the user a way back
      // after a refusal.
      menu.findItem(R.id.action_get_permissions).setVisible(!storagePermissionGranted);
      menu.findItem(R.id.action_selecttheme).setVisible(!(DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context)));
      menu.findItem(R.id.action_nornera).setVisible(!DialogHelper.isFireTv(context));
    }
  }

  private void updateUnitLabels() {
    // Unit 2 still labels volume in litres because bindView converts litres to imperial gallons,
    // while unit 3 divides by the stored volume directly and labels it in gallons. Any other value
    // leaves the labels as they are.
    switch (unit) {
      case 1:
        consumptionColumnView.setText(R.string.LitrePer100);
        volumeColumnView.setText(R.string.Litres);
        mileageColumnView.setText(R.string.Km);
        break;
      case 2:
        consumptionColumnView.setText(R.string.Mpg);
        volumeColumnView.setText(R.string.Litres);
        mileageColumnView.setText(R.string.Miles);
        break;
      case 3:
        consumptionColumnView.setText(R.string.Mpg);
        volumeColumnView.setText(R.string.Gallons);
        mileageColumnView.setText(R.string.Miles);
        break;
      case 4:
        consumptionColumnView.setText(R.string.KmPerLitre);
        volumeColumnView.setText(R.string.Litres);
        mileageColumnView.setText(R.string.Km);
        break;
    }
  }

  private void reloadVehicles() {
    // Name and plate are joined, e.g. Golf and AB-123 give 'Golf (AB-123)', under the alias Name
    // that the spinner mapping displays; _id is the column cursor adapters require.
    Cursor cursor = database.rawQuery("SELECT _id, (Name || ' (' || LicensePlate || ')') AS Name FROM Vehicle ORDER BY Name;", null);
    vehicleAdapter.changeCursor(cursor);
    vehicleAdapter.notifyDataSetChanged();
  }

  private void openFuelingActivity(boolean editMode, long fuelingId) {
    // The fueling screen gets the selected vehicle id, the edit flag, the fueling row id (-1 for a
    // new entry) and the current unit; request code 123 makes onActivityResult refresh the
    // statistics when it closes.
    final Intent intent = new Intent(this, FueledActivity.class);
    intent.putExtra("VehicleId", vehicleSpinner.getSelectedItemId());
    intent.putExtra("Editmode", editMode);
    intent.putExtra("FuelingId", fuelingId);
    intent.putExtra("Unit", unit);
    startActivityForResult(intent, 123);
  }

  private boolean handleMenuItem(MenuItem item) {
    // Returns false for unknown items so the framework's default handling still runs.
    switch (item.getItemId()) {
      case R.id.action_newvehicle:
        showVehicleDialog(true);
        return true;

      case R.id.action_editvehicle:
        showVehicleDialog(false);
        return true;

      case R.id.action_fueled:
        openFuelingActivity(false, -1);
        return true;

      case R.id.action_settings:
        showUnitsDialog(false);
        return true;

      case R.id.action_import:
        // From KitKat on the user picks the file; importPending stops the next onStart from
        // showing the first-launch dialogs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          launchFilePicker();
          importPending = true;
        } else {
          showImportDialog();
        }
        return true;

      case R.id.action_export:
        // Android 13 and later let the user create the target document; older versions write
        // straight to exportFile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          launchFileCreator("consumption.csv", 789);
        } else {
          new ExportTask(context, exportFile.toString()).execute();
        }

        return true;

      case R.id.action_selecttheme:
        showThemeDialog();
        return true;

      case R.id.action_get_permissions:
        // Clearing the refusal allows the permission dialog again; onPermissionDenied sets it back
        // if access is refused once more.
        permStorageDeclined = false;
        DialogHelper.showPermissionDialog(context, 1, this);
        return true;

      case R.id.action_nornera:
        DialogHelper.openWebsite(context);
        return true;

      default:
    }

    return false;
  }

  /**
   * The theme is applied only in onCreate, so a change shows a hint instead of taking effect at
   * once.
   */
  private void showThemeDialog() {
    final AlertDialog.Builder dialog = new Builder(this);
    final LinearLayout dialogLayout = new LinearLayout(this);
    dialogLayout.setOrientation(LinearLayout.VERTICAL);
    dialogLayout.setPadding(25, 16, 0, 16);

    final RadioGroup group = new RadioGroup(this);
    group.setPadding(0, 10, 0, 0);
    final RadioButton lightThemeButton = new RadioButton(this);
    lightThemeButton.setText(R.string.lighttheme);
    group.addView(lightThemeButton);
    final RadioButton darkThemeButton = new RadioButton(this);
    darkThemeButton.setText(R.string.darktheme);
    group.addView(darkThemeButton);
    // Check selection.
    if (MainActivity.darkTheme) {
      darkThemeButton.setChecked(true);
    } else {
      lightThemeButton.setChecked(true);
    }
    dialogLayout.addView(group);
    dialog.setTitle(R.string.select_theme).setView(dialogLayout).setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {
        // The choice is stored either way, but the hint toast appears only when it differs from
        // the theme now in use.
        boolean changed;
        if (MainActivity.darkTheme != darkThemeButton.isChecked()) {
          changed = true;
        } else {
          changed = false;
        }
        MainActivity.darkTheme = darkThemeButton.isChecked();
        final Editor editor = preferences.edit();
        editor.putBoolean("DarkTheme", MainActivity.darkTheme);
        editor.apply();

        if (changed) {
          Toast.makeText(context, R.string.themehint, Toast.LENGTH_LONG).show();
        }
        dialog.cancel();
      }
    });

    final AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * newVehicleOnCancel chains first-launch setup: closing this dialog, by Save (which calls
   * cancel) or by Back, then opens the new-vehicle dialog.
   */
  private void showUnitsDialog(final boolean newVehicleOnCancel) {
    final AlertDialog.Builder dialog = new Builder(this);
    final LinearLayout dialogLayout = new LinearLayout(this);
    dialogLayout.setOrientation(LinearLayout.VERTICAL);
    dialogLayout.setPadding(25, 0, 0, 0);
    if (DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context)) {
      dialogLayout.setBackgroundColor(Color.WHITE);
    }

    final RadioGroup group = new RadioGroup(this);
    group.setPadding(0, 10, 0, 0);
    // The buttons run L/100 km, km/L, mpg UK, mpg US, which map to units 1, 4, 2, 3 rather than to
    // the button order.
    final RadioButton litresPer100KmButton = new RadioButton(this);
    litresPer100KmButton.setText(R.string.unitkm);
    group.addView(litresPer100KmButton);
    final RadioButton kmPerLitreButton = new RadioButton(this);
    kmPerLitreButton.setText(R.string.unitkml);
    group.addView(kmPerLitreButton);
    final RadioButton mpgukButton = new RadioButton(this);
    mpgukButton.setText(R.string.unitmpguk);
    group.addView(mpgukButton);
    final RadioButton mpgusButton = new RadioButton(this);
    mpgusButton.setText(R.string.unitmpgus);
    group.addView(mpgusButton);

    // Check selection.
    switch (unit) {
      // A unit outside 1 to 4 leaves every button unchecked.
      case 1:
        litresPer100KmButton.setChecked(true);
        break;

      case 2:
        mpgukButton.setChecked(true);
        break;

      case 3:
        mpgusButton.setChecked(true);
        break;

      case 4:
        kmPerLitreButton.setChecked(true);
        break;
    }

    dialogLayout.addView(group);

    final TextView hint = new TextView(this);
    hint.setText(R.string.hint);
    hint.setPadding(0, 0, 0, 25);
    dialogLayout.addView(hint);

    dialog.setTitle(R.string.selectunits).setView(dialogLayout).setNeutralButton(R.string.save, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // Maps the checked button back to its unit number; the else branch gives 3 for the US
        // button and also when nothing is checked.
        if (litresPer100KmButton.isChecked()) {
          unit = 1;
        } else if (kmPerLitreButton.isChecked()) {
          unit = 4;
        } else if (mpgukButton.isChecked()) {
          unit = 2;
        } else {
          unit = 3;
        }
        updateUnitLabels();

        final Editor editor = preferences.edit();
        editor.putInt("Unit", unit);
        editor.apply();

        // cancel rather than dismiss, so the cancel listener runs and first-launch setup can
        // continue.
        dialog.cancel();
      }
    }).setOnCancelListener(new OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        if (newVehicleOnCancel) {
          showVehicleDialog(true);
        }
      }
    });

    AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * For a new vehicle the form starts empty with Cancel; otherwise it is filled from the selected
   * vehicle and offers Delete and Cancel.
   */
  private void showVehicleDialog(boolean isNewVehicle) {
    final AlertDialog.Builder dialog = new Builder(context);
    final LinearLayout dialogLayout = new LinearLayout(this);
    dialogLayout.setOrientation(LinearLayout.VERTICAL);
    dialogLayout.setPadding(25, 0, 25, 0);
    if (DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context)) {
      dialogLayout.setBackgroundColor(Color.WHITE);
    }

    final TextView txtName = new TextView(context);
    txtName.setText(R.string.vehiclename);
    txtName.setPadding(25, 25, 0, 0);
    dialogLayout.addView(txtName);

    final EditText nameEdit = new EditText(context);
    DialogHelper.addSanitizingWatcher(nameEdit);
    nameEdit.setPadding(25, 25, 25, 25);
    dialogLayout.addView(nameEdit);

    final TextView txtPlate = new TextView(context);
    txtPlate.setText(R.string.licenseplate);
    txtPlate.setPadding(25, 25, 0, 0);
    dialogLayout.addView(txtPlate);

    final EditText plateEdit = new EditText(context);
    DialogHelper.addSanitizingWatcher(plateEdit);
    plateEdit.setPadding(25, 25, 25, 25);
    dialogLayout.addView(plateEdit);

    final long selectedId;
    if (isNewVehicle) {
      dialog.setTitle(R.string.newvehicle);
      // Id 0 tells the save handler below to insert instead of update.
      selectedId = 0;
      nameEdit.setText("");
      plateEdit.setText("");
    } else {
      dialog.setTitle(R.string.editvehicle);
      selectedId = vehicleSpinner.getSelectedItemId();
      nameEdit.setText(ConsumptionDatabaseHelper.getVehicleName(database, selectedId));
      plateEdit.setText(ConsumptionDatabaseHelper.getVehicleLicensePlate(database, selectedId));
    }

    dialog.setView(dialogLayout).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        final String name = nameEdit.getText().toString();
        final String plate = plateEdit.getText().toString();

        // Both fields are required; if either is empty a toast appears and the dialog closes
        // without saving.
        if (name.equals("") || plate.equals("")) {
          Toast.makeText(context, R.string.errnotempty, Toast.LENGTH_LONG).show();
        } else {
          if (selectedId == 0) {
            // Insert.
            long newId = ConsumptionDatabaseHelper.insertVehicle(database, name, plate);
            // insertVehicle reports -1, shown as a duplicate error, and the spinner is left
            // unchanged.
            if (newId == -1) {
              Toast.makeText(context, R.string.errduplicate, Toast.LENGTH_LONG).show();
              return;
            }

            reloadVehicles();
            // Searches the reloaded, name-sorted rows for the new id so the spinner selects the
            // vehicle just added.
            for (int i = 0; i < vehicleSpinner.getCount(); i++) {
              if (vehicleSpinner.getItemIdAtPosition(i) == newId) {
                vehicleSpinner.setSelection(i);
                break;
              }
            }

            // A vehicle now exists, so adding fuelings becomes possible.
            addButton.setVisibility(View.VISIBLE);

            // Update menu.
            if (optionsMenu != null) {
              updateMenuState(optionsMenu);
            }
          } else {
            // Update.
            long updated = ConsumptionDatabaseHelper.updateVehicle(database, selectedId, name, plate);
            if (updated == -1) {
              Toast.makeText(context, R.string.errduplicate, Toast.LENGTH_LONG).show();
            } else {
              reloadVehicles();
            }
          }
        }
      }
    });

    if (isNewVehicle) {
      dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      });
    } else {
      dialog.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          final AlertDialog.Builder confirmDialog = new Builder(context);
          confirmDialog.setTitle(R.string.delete);
          confirmDialog.setMessage(R.string.deletemsg);
          // Deletes the vehicle selected at the moment of confirmation, then reloads the spinner.
          confirmDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // Delete vehicle and refresh vehicles.
              ConsumptionDatabaseHelper.deleteVehicle(database, vehicleSpinner.getSelectedItemId());
              reloadVehicles();
              long count = ConsumptionDatabaseHelper.countVehicles(database);
              // Only removing the last vehicle changes button and menu state; while vehicles
              // remain both stay enabled.
              if (count == 0) {
                addButton.setVisibility(View.INVISIBLE);

                // Update menu.
                updateMenuState(optionsMenu);
              }

            }
          });
          confirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.cancel();
            }
          });
          AlertDialog alert = confirmDialog.create();
          alert.show();

          // The edit dialog closes at once while the confirmation dialog stays open.
          dialog.dismiss();
        }
      }).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.dismiss();
        }
      });
    }

    final AlertDialog alert = dialog.create();
    alert.show();
  }

  /**
   * vehicleId is a long joined directly into the SQL text; rows are ordered by mileage read as an
   * integer, highest reading first.
   */
  private String buildFuelingQuery(long vehicleId) {
    // MilMin is the highest mileage of an earlier full fueling, and Cons sums the volume of
    // fuelings after MilMin up to and including this row. Example: full at 1000 km, 20 L at 1200
    // km, full with 30 L at 1500 km give the 1500 row MilMin 1000 and Cons 50. Unqualified Full
    // and VehicleId refer to each subquery's own table; when MilMin is null the comparison fails,
    // so Cons is null too.
    return "SELECT _id, VehicleId, Mileage, Date, Volume, Amount, Full, "
        + "(SELECT MAX(Mileage) " + " FROM Fueling AS f2 " + " WHERE f2.Mileage < f1.Mileage AND Full = 1 " + " AND VehicleId = " + vehicleId
        + ") AS MilMin, " + "(SELECT SUM(Volume) " + " FROM Fueling AS f3 "
        + " WHERE (SELECT MAX(Mileage) " + "        FROM Fueling AS f4 " + "        WHERE f4.Mileage < f1.Mileage AND Full = 1 AND VehicleId = " + vehicleId + ") < f3.Mileage "
        + "        AND f3.Mileage <= f1.Mileage " + "        AND VehicleId = " + vehicleId + ") AS Cons " + "FROM Fueling AS f1 " + "WHERE VehicleId = " + vehicleId
        + " ORDER BY CAST(Mileage AS INTEGER) DESC;";
  }

  /**
   * Used before KitKat: after confirmation it imports the fixed exportFile, and does nothing if
   * that file is missing.
   */
  private void showImportDialog() {
    final AlertDialog.Builder dialog = new Builder(context);
    dialog.setTitle(R.string.doimport);
    dialog.setMessage(R.string.importmsg);
    dialog.setPositiveButton(R.string.importt, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        if (exportFile.exists()) {
          new ImportTask(context, MainActivity.this, exportFile.toString()).execute();
        }
      }
    });
    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    dialog.show();
  }

  private void launchFileCreator(String fileName, int intentCode) {
    // ACTION_CREATE_DOCUMENT lets the user choose name and place; the resulting URI reaches
    // onActivityResult under intentCode, 789 for export.
    final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/*");
    intent.putExtra(Intent.EXTRA_TITLE, fileName);
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/*"});
    // The initial URI only suggests where the picker opens.
    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
        Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)));
    startActivityForResult(intent, intentCode);
  }

  private void launchFilePicker() {
    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"text/*"});
    startActivityForResult(Intent.createChooser(intent, "Choose file"), 456);
  }

  private class VehicleSelectedListener implements OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
      final long selectedVehicleId = parentView.getSelectedItemId();
      // Each selection reloads the list, then a hint appears for a vehicle with no full fueling or
      // exactly one; the query's MilMin needs an earlier full fueling before any average can show.
      updateStatistics(database, selectedVehicleId);

      // Dialogs for guiding user.
      if (ConsumptionDatabaseHelper.countFullFuelingsForVehicle(database, selectedVehicleId) == 0) {
        final AlertDialog.Builder dialog = new Builder(context);
        dialog.setTitle(R.string.firstfueling).setMessage(R.string.firstfuelinghint).setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        final AlertDialog alert = dialog.create();
        alert.show();
      }

      if (ConsumptionDatabaseHelper.countFullFuelingsForVehicle(database, selectedVehicleId) == 1) {
        final AlertDialog.Builder dialog = new Builder(context);
        dialog.setTitle(R.string.secondfueling).setMessage(R.string.secondfuelinghint).setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        final AlertDialog alert = dialog.create();
        alert.show();
      }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
      // Refreshes with vehicle id -1 when the spinner loses its selection.
      updateStatistics(database, -1);
    }
  }

  private class FuelingItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // id is the fueling row's _id from the list cursor, opened in edit mode.
      openFuelingActivity(true, id);
    }
  }

  private class DecimalsToggleListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
      // Switches between 1 and 2 digits, and any other stored value becomes 1; the choice is
      // persisted and the figures redrawn at once. Returning true consumes the long press.
      if (decimals == 1) {
        decimals = 2;
      } else {
        decimals = 1;
      }
      final Editor editor = preferences.edit();
      editor.putInt("Decimals", decimals);
      editor.apply();

      updateStatistics(database, vehicleSpinner.getSelectedItemId());
      return true;
    }
  }

  private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    @Override
    public boolean onMenuItemClick(MenuItem item) {
      return handleMenuItem(item);
    }
  }

  private class MenuButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Builds a new popup on each tap and applies the same enablement rules as the options menu,
      // since TV devices reach the menu only through this button.
      final PopupMenu popup = new PopupMenu(context, v);
      popup.setOnMenuItemClickListener(new MenuItemClickListener());
      popup.inflate(R.menu.main_menu);

      updateMenuState(popup.getMenu());

      popup.show();
    }
  }

  private class AddButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Add new fueling.
      openFuelingActivity(false, -1);
    }
  }

  private class FuelingAdapter extends SimpleCursorAdapter {
    // Constructor.
    private FuelingAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
      super(context, layout, c, from, to, flags);
    }

    @Override
    public int getViewTypeCount() {
      // All rows share one layout, so there is a single view type, 0.
      return 1;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      // Looks up the row's views once and keeps them in the tag so bindView can reuse them when
      // rows are recycled.
      final FuelingViewHolder holder = new FuelingViewHolder();

      final View view = LayoutInflater.from(context).inflate(R.layout.fueling_one_line, parent, false);

      holder.dateView = view.findViewById(R.id.txtDate);
      holder.volumeView = view.findViewById(R.id.txtVolume);
      holder.amountView = view.findViewById(R.id.txtAmount);
      // Amount, price and distance views may be absent from the row layout; bindView checks them
      // for null.
      holder.priceView = view.findViewById(R.id.txtPrice);
      holder.fullView = view.findViewById(R.id.txtFull);
      holder.distanceView = view.findViewById(R.id.txtDist);
      holder.mileageView = view.findViewById(R.id.txtMileage);
      holder.averageView = view.findViewById(R.id.txtAverage);

      view.setTag(holder);
      return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      double average;
      double previousMileage;

      // Column indexes follow buildFuelingQuery: 2 Mileage, 3 Date, 4 Volume, 5 Amount, 6 Full, 7
      // MilMin, 8 Cons.
      boolean full = cursor.getInt(6) != 0;

      // A null MilMin means no earlier full fueling, so no average or distance can be derived.
      if (!cursor.isNull(7)) {
        final double currentMileage = cursor.getInt(2);
        previousMileage = cursor.getInt(7);
        final double volume = cursor.getDouble(8);
        double dist;

        switch (unit) {
          case 1:
            // Example: Cons 40 L over 1500 - 1000 = 500 km gives 40 / 500 * 100 = 8.0 L/100 km.
            average = volume / (currentMileage - previousMileage) * 100;
            break;

          case 2:
            // Example: 400 miles on 45.4609 L is 10 imperial gallons, so 40 mpg.
            dist = currentMileage - previousMileage;
            // Litres to imperial gallons.
            average = dist / (volume / 4.54609);
            break;

          case 3:
          // Both are distance over volume, with volume taken as entered; e.g. 500 km on 40 L gives
          // 12.5 km/L.
          case 4:
            dist = currentMileage - previousMileage;
            average = dist / volume;
            break;

          default:
            average = 0;
            break;
        }
      } else {
        average = 0;
        previousMileage = 0;
      }

      // Dates are stored as yyyy-MM-dd and shown in the device's medium date format.
      final SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd");
      Date date = null;
      final String dateString = cursor.getString(3);
      try {
        date = parserSDF.parse(dateString);
      } catch (ParseException e) {
        e.printStackTrace();
      }
      final DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
      final String dateStr = format.format(date);

      final FuelingViewHolder holder = (FuelingViewHolder) view.getTag();

      holder.dateView.setText(dateStr);
      holder.volumeView.setText(String.format(Locale.ENGLISH, "%.2f", cursor.getDouble(4)));
      if (holder.amountView != null) {
        holder.amountView.setText(String.format(Locale.ENGLISH, "%.2f", cursor.getDouble(5)));
      }
      if (holder.priceView != null) {
        // Price per unit of volume, e.g. amount 60.00 over volume 40.00 gives 1.500.
        holder.priceView.setText(String.format(Locale.ENGLISH, "%.3f", cursor.getDouble(5) / cursor.getDouble(4)));
      }
      holder.fullView.setText(full ? "\u2713" : "");
      if (holder.distanceView != null) {
        // Distance and average appear only on full fuelings with an earlier full one, where Cons
        // covers all fuel since that fill.
        if (!cursor.isNull(7) && full) {
          holder.distanceView.setText(String.format("%.0f", cursor.getInt(2) - previousMileage));
        } else {
          holder.distanceView.setText("");
        }
      }

      // The mileage column is read and shown as a whole number.
      holder.mileageView.setText(String.format("%d", cursor.getInt(2)));

      if (!cursor.isNull(7) && full) {
        holder.averageView.setText(String.format(Locale.ENGLISH, "%." + decimals + "f", average));
      } else {
        holder.averageView.setText("");
      }
    }
  }

  /**
   * Views of one row, found in newView and read back in bindView through the view tag; amountView,
   * priceView and distanceView may be null.
   */
  private class FuelingViewHolder {
    TextView dateView;
    TextView volumeView;
    TextView amountView;
    TextView priceView;
    TextView fullView;
    TextView distanceView;
    TextView mileageView;
    TextView averageView;
  }
}

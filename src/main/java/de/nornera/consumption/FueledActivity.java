/*
 * Screen for entering a new fueling record for a vehicle or editing an existing one: date, volume,
 * amount, mileage and a full-tank flag. onCreate reads the vehicle id, edit mode, fueling id and
 * unit from the Intent, opens a writable database that is closed in onDestroy, and fills the form
 * with either today's date and blank fields or the stored record. Click listeners are attached in
 * onStart and removed in onStop. Saving checks the input against today and against the previous
 * fueling's date and mileage, then inserts or updates and finishes; deleting asks for confirmation
 * first.
 */
package de.nornera.consumption;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FueledActivity extends Activity {
	private Context context;
	private SQLiteDatabase database;
	
	private Button saveButton;
	private Button deleteButton;
	private CheckBox fullCheckBox;
	private TextView dateView;
	private ImageView dateIcon;
	private EditText volumeEdit;
	private EditText amountEdit;
	private EditText mileageEdit;
	
	/**
	 * -1 is the default when the Intent carries no id, and save uses it to tell a new record from
	 * an edited one when looking up the previous fueling.
	 */
	private long fuelingId;
	private long vehicleId;
	private boolean editMode;
	/**
	 * 1 and 4 label litres and km, 2 litres and miles, 3 gallons and miles; any other value leaves
	 * the labels as the layout sets them.
	 */
	private int unit;
	
	/**
	 * The chosen date, shared by the picker, the display and save; month is 1-based here, so every
	 * hand-off to Calendar, Date or the picker subtracts one.
	 */
	private int year;
	private int month;
	private int day;

	/**
	 * True only in edit mode when this record is the vehicle's latest fueling; it decides which
	 * fields stay enabled and whether save runs the ordering checks.
	 */
	private boolean isLatest;
	
	private void updateDateText() {
		// This Date constructor takes years since 1900 and a 0-based month, hence both offsets.
		Date date = new Date(year - 1900, month - 1, day);
		String displayDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(date);
		dateView.setText(displayDate);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		// The theme has to be set before super.onCreate and setContentView so the layout is
		// inflated with it.
		if (MainActivity.darkTheme)
			setTheme(R.style.DarkTheme);
		else if (DialogHelper.isTelevisionDevice(this))
			setTheme(R.style.AppThemeTV);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fueled);

		ConsumptionDatabaseHelper helper = new ConsumptionDatabaseHelper(this);
		database = helper.getWritableDatabase();
		vehicleId = getIntent().getLongExtra("VehicleId", 0);
		editMode = getIntent().getBooleanExtra("Editmode", false);
		fuelingId = getIntent().getLongExtra("FuelingId", -1);
		unit = getIntent().getIntExtra("Unit", 1);

		dateView = findViewById(R.id.txtDate);
		dateIcon = findViewById(R.id.imgDate);
		fullCheckBox = findViewById(R.id.chkFull);
		volumeEdit = findViewById(R.id.edtVolume);
		amountEdit = findViewById(R.id.edtAmount);
		mileageEdit = findViewById(R.id.edtMileage);
		saveButton = findViewById(R.id.btnSave);
		deleteButton = findViewById(R.id.btnDelete);

		final TextView volumeColumn = findViewById(R.id.txtVolumeColumn);
		final TextView mileageColumn = findViewById(R.id.txtMileageColumn);

		if (MainActivity.darkTheme)
			dateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_date_range_white_24dp));

		switch (unit) {
			case 1:
				volumeColumn.setText(R.string.Litres);
				mileageColumn.setText(R.string.KmLong);
				break;
			case 3:
				volumeColumn.setText(R.string.Gallons);
				mileageColumn.setText(R.string.MilesLong);
				break;
			case 2:
				volumeColumn.setText(R.string.Litres);
				mileageColumn.setText(R.string.MilesLong);
				break;
			case 4:
				volumeColumn.setText(R.string.Litres);
				mileageColumn.setText(R.string.KmLong);
				break;
		}

		if (!editMode) {
			setTitle(R.string.fueled);
			
			final Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);

			fullCheckBox.setChecked(true);
			volumeEdit.setText("");
			amountEdit.setText("");
			mileageEdit.setText("");
			deleteButton.setVisibility(View.INVISIBLE);
		} else {
			setTitle(R.string.editfueling);
			
			// The stored date is cut at fixed positions, which expects the same yyyy-MM-dd form
			// that save writes.
			String date = ConsumptionDatabaseHelper.getFuelingDate(database, fuelingId);
			year = Integer.parseInt(date.substring(0, 4));
			month = Integer.parseInt(date.substring(5, 7));
			day = Integer.parseInt(date.substring(8, 10));
			
			fullCheckBox.setChecked(ConsumptionDatabaseHelper.isFuelingFull(database, fuelingId));
			// Locale.ENGLISH keeps a decimal point, so the text parses back with
			// Double.parseDouble on save.
			volumeEdit.setText(String.format(Locale.ENGLISH, "%.2f", ConsumptionDatabaseHelper.getFuelingVolume(database, fuelingId)));
			amountEdit.setText(String.format(Locale.ENGLISH, "%.2f", ConsumptionDatabaseHelper.getFuelingAmount(database, fuelingId)));
			mileageEdit.setText(String.format("%d", ConsumptionDatabaseHelper.getFuelingMileage(database, fuelingId)));
			deleteButton.setVisibility(View.VISIBLE);
			
			// On older records date, volume, mileage and delete are locked, while amount and the
			// full flag remain editable.
			isLatest = fuelingId == ConsumptionDatabaseHelper.getLastFuelingId(database, vehicleId);
			dateView.setEnabled(isLatest);
			dateIcon.setEnabled(isLatest);
			volumeEdit.setEnabled(isLatest);
			mileageEdit.setEnabled(isLatest);
			deleteButton.setEnabled(isLatest);
		}

		// Making the date text focusable lets a remote reach it on television devices.
		if (DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context)) {
			dateView.setFocusable(true);
			volumeEdit.requestFocus();
		}

		updateDateText();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Listeners are attached here and cleared in onStop, so clicks are handled only while the
		// screen is visible.
		dateView.setOnClickListener(new DatePickerClickListener());
		dateIcon.setOnClickListener(new DatePickerClickListener());
		saveButton.setOnClickListener(new SaveClickListener());
		deleteButton.setOnClickListener(new DeleteClickListener());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		dateView.setOnClickListener(null);
		dateIcon.setOnClickListener(null);
		saveButton.setOnClickListener(null);
		deleteButton.setOnClickListener(null);
	}
	
	private class DatePickerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DatePickerDialog dialog = new DatePickerDialog(FueledActivity.this, new DatePickerDialog.OnDateSetListener() {
				// Per-dialog flag so the chosen date is applied only once even if onDateSet is
				// delivered more than once.
				boolean dateSetHandled = false;

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (dateSetHandled)
						return;
					
					dateSetHandled = true;

					FueledActivity.this.year = year;
					FueledActivity.this.month = monthOfYear + 1;
					FueledActivity.this.day = dayOfMonth;
					updateDateText();
				}
			}, year, month - 1, day);

			if (DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context)) {
				dialog.getDatePicker().setSpinnersShown(true);
				dialog.getDatePicker().setCalendarViewShown(false);
			}

			dialog.show();

			// The buttons exist only after show(), so focus can be moved to the positive button
			// only at this point.
			if (DialogHelper.isTelevisionDevice(context) || DialogHelper.isFireTv(context))
				dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).requestFocus();
		}
	}

	private class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Zero-padded yyyy-MM-dd, matching the fixed positions used when dates are read back.
			String date = String.format("%04d-%02d-%02d", year, month, day);
			
			if (mileageEdit.getText().toString().equals("") || volumeEdit.getText().toString().equals("") || amountEdit.getText().toString().equals("")) {
				Toast.makeText(context, R.string.errnotempty2, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Once the empty check has passed, unparsable input, such as a decimal comma, aborts the
			// save with a message.
			int mileage = 0;
			
			try {
				mileage = Integer.parseInt(mileageEdit.getText().toString());
			} catch (Exception ex) {
				Toast.makeText(context, R.string.errnumber, Toast.LENGTH_LONG).show();
				return;
			}
			
			double volume = 0;
			
			try {
				volume = Double.parseDouble(volumeEdit.getText().toString());
			} catch (Exception ex) {
				Toast.makeText(context, R.string.errnumber, Toast.LENGTH_LONG).show();
				return;
			}
			
			double amount = 0;
			
			try {
				amount = Double.parseDouble(amountEdit.getText().toString());
			} catch (Exception ex) {
				Toast.makeText(context, R.string.errnumber, Toast.LENGTH_LONG).show();
				return;
			}

			// maxDate is today at 00:00:00 (milliseconds untouched) and selectedDate is midnight
			// of the chosen day, so today passes and any later day is refused.
			Calendar selectedDate = new GregorianCalendar(year, month - 1, day);
			Calendar maxDate = Calendar.getInstance();
			maxDate.set(Calendar.HOUR_OF_DAY, 0);
			maxDate.set(Calendar.MINUTE, 0);
			maxDate.set(Calendar.SECOND, 0);

			if (selectedDate.after(maxDate)) {
				Toast.makeText(context, R.string.nofuturedate, Toast.LENGTH_LONG).show();
				return;
			}

			if (!editMode || isLatest) {
				long previousFuelingId;

				// A new record's predecessor is the vehicle's last fueling; an edited latest
				// record's predecessor is the one before it. A result of 0 means there is none, so
				// the vehicle's first fueling skips both checks.
				if (fuelingId == -1)
					previousFuelingId = ConsumptionDatabaseHelper.getLastFuelingId(database, vehicleId);
				else
					previousFuelingId = ConsumptionDatabaseHelper.getPreviousFuelingId(database, fuelingId);

				if (previousFuelingId != 0) {
					String previousFuelingDate = ConsumptionDatabaseHelper.getFuelingDate(database, previousFuelingId);

					// Only a day earlier than the previous fueling is refused; the same day is
					// allowed.
					if (selectedDate.before(new GregorianCalendar(Integer.parseInt(previousFuelingDate.substring(0, 4)), Integer.parseInt(previousFuelingDate.substring(5, 7)) - 1, Integer.parseInt(previousFuelingDate.substring(8, 10))))) {
						Toast.makeText(context, R.string.nopastdate, Toast.LENGTH_LONG).show();
						return;
					}

					int previousMileage = ConsumptionDatabaseHelper.getFuelingMileage(database, previousFuelingId);

					// Mileage must strictly increase: with 12000 stored before, 12000 is refused
					// and 12001 accepted. Units 1 and 4 get the kilometre wording and the rest the
					// mile wording.
					if (mileage <= previousMileage) {
						if (unit == 1 || unit == 4)
							Toast.makeText(context, R.string.kilometrageerror, Toast.LENGTH_LONG).show();
						else
							Toast.makeText(context, R.string.mileageerror, Toast.LENGTH_LONG).show();

						return;
					}
				}
			}

			// A new record is tied to vehicleId, while an update addresses the existing row by
			// fuelingId.
			if (!editMode)
				ConsumptionDatabaseHelper.insertFueling(database, vehicleId, mileage, date, volume, amount, fullCheckBox.isChecked());
			else
				ConsumptionDatabaseHelper.updateFueling(database, fuelingId, mileage, date, volume, amount, fullCheckBox.isChecked());

			FueledActivity.this.finish();
		}
	}

	private class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.delete);
			builder.setMessage(R.string.deletemsg2);
			// The record is removed and the screen closed only on confirmation; cancel leaves
			// everything unchanged.
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ConsumptionDatabaseHelper.deleteFueling(database, fuelingId);
					FueledActivity.this.finish();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.show();
		}
	}
}

package de.nornera.consumption;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import callbacks.ImportCallback;

/**
 * The import of vehicles and fuelings and mileages is done with an AsyncTask.
 *
 * It is executed asynchronously, but shows a progress dialog during the import.
 *
 */
class ImportTask extends AsyncTask<Void, Integer, String>
{

	// file path of the file to import the content from
	private String filePath;
	// context of the main activity
	private Context context;
	// The db helper handles database creation and access
	private SQLiteDatabase database;
	// The progress dialog is shown during import
	private ProgressDialog progressDialog;
	// The class allows switching the units when importing a file from a different unit
	private int unit;
	// and a callback to send an update to the main activity and switch to the chosen unit
	private ImportCallback callback;

	/**
	 * the constructor stores all objects that are required for a successful import
	 *
	 * @param context The activity that shows the progress dialog and started the import
	 * @param callback informed about the unit once the import is finished or cancelled
	 * @param filePath a file path or a URI of the file to import
	 */
	ImportTask(Context context, ImportCallback callback, String filePath)
	{
		this.context = context;
		this.callback = callback;
		this.filePath = filePath;
		// A file without a U line keeps the unit that was active when the task was created.
		this.unit = MainActivity.unit;
	}

	/**
	 * This method is executed in an Thread and not the main thread.
	 * It shall only use data from the activity that is ready at the time to start the task.
	 * @param voids nothing required
	 * @return null if import was successful or an error message
	 */
	@Override
	protected String doInBackground(Void... voids)
	{
		// the file is open read only
		InputStream in;
		// a plain file path is turned into a file URI
		try {
			if (filePath.startsWith("/"))
				in = context.getContentResolver().openInputStream(Uri.parse("file://" + filePath));
            else
				in = context.getContentResolver().openInputStream(Uri.parse(filePath));
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
			// This return happens before any table is cleared, so a file that cannot be opened
			// leaves the existing data untouched.
			return ex.getMessage();
		}

		// The file will be read using the BufferedReader
		BufferedReader reader = null;

		// columns to read the current line + vehicle ID + counter
		String line;
		// the last vehicle ID might remember the last vehicle, so that the fuelings can be added
		// to this vehilce. But at the start of reading the file, this vehicle is not yet called
		// out, so that it is set to -1 to indicate that this value is not yet set, just in case
		// the file is incompletly and only contains fuelings and no vehicles.
		long lastVehicleId = -1;

		// The tables are cleared before the first line is parsed. A file that fails halfway leaves
		// only the records read before the failure.
		try
		{
			// initialize the file reader
			reader = new BufferedReader(new InputStreamReader(in));
			// there is no record count indicated in the file, so the progress dialog's progress
			// is shown as an animation and not a fixed progress bar.

			// delete the database tables
			database.execSQL("DELETE FROM Fueling");
			// Fuelings carry a VehicleId, so they are removed before the vehicles they point to.
			database.execSQL("DELETE FROM Vehicle");
			// Clearing sqlite_sequence resets the AUTOINCREMENT counters, so the imported records
			// get ids starting at 1 again.
			database.execSQL("DELETE FROM sqlite_sequence");
			// read the first line in the file. It will be null, if the file has no content.
			line = reader.readLine();
			// as long the line is not null and the import is not cancelled, the whole file is to be read.
			while (line != null && !isCancelled())
			{
				// a blank line, such as a trailing one, holds no record and is skipped
				if (line.isEmpty()) {
					line = reader.readLine();
					continue;
				}
				// now the line identifies the kind of data stored in that line
				switch (line.charAt(0)) {
					// [U]nit indicates which type of units were used to create the file.
					case 'U':
						// the indicator doesn't give much extra info, only the int value is used.
						int start = line.indexOf(';') + 1;
						// Everything after the first ';' is the unit. For example, "U;1" sets
						// unit to 1.
						unit = Integer.parseInt(line.substring(start));
						break;
					// for [V]ehicles a new record is created, but not until the name and license plate are read.
					case 'V':
						// the indices ov the columns (separated by a semicolon ';') is required
						start = line.indexOf(';') + 1;
						// The name ends at the second ';' and the license plate takes the rest of the line.
						// "V;Car;red; old" gives name "Car" and license plate "red; old", so a name cannot
						// contain ';'.
						int end = line.indexOf(';', start);
						// the vehicle name starts right after it's indicator column, until the column delimiter ';'
						String vehicleName = line.substring(start, end);
						// and the license plate is starting after the name, with the column delimiter  ';', until the end of the line.
						String licensePlate = line.substring(end + 1);
						// insert a new vehicle into the database
						lastVehicleId = ConsumptionDatabaseHelper.insertVehicle(database, vehicleName, licensePlate);
						break;
					// for [F]uelings the columns contain the aforementioned values.
					case 'F':
						// read all the column values
						start = line.indexOf(';') + 1;
						end = line.indexOf(';', start);
						// Columns follow the order of the export's F lines: mileage, date, volume,
						// amount and full-tank flag.
						int mileage = Integer.parseInt(line.substring(start, end));
						start = end + 1;
						end = line.indexOf(';', start);
						String fueldate = line.substring(start, end);
						start = end + 1;
						end = line.indexOf(';', start);
						double volume = Double.parseDouble(line.substring(start, end));
						start = end + 1;
						end = line.indexOf(';', start);
						double amount = Double.parseDouble(line.substring(start, end));
						// Only an exact "1" means a full tank. "0" or any other text counts as not
						// full.
						boolean fullTank = line.substring(end+1).equals("1");
						// insert a new fueling into the database
						ConsumptionDatabaseHelper.insertFueling(database, lastVehicleId, mileage, fueldate, volume, amount, fullTank);
						break;
					// any other line marks the file as invalid
					default:
						// import was not completed. A toast will show the error message to the user.
						return "Invalid file format.";
				}
				// to continue reading, we will now take the next line from the file and loop.
				line = reader.readLine();
			}
		}
		catch (NumberFormatException | IndexOutOfBoundsException ex) {
			// a value that is no number, or a missing ';', makes the file invalid as well
			ex.printStackTrace();
			return "Invalid file format.";
		}
		catch (IOException ex) {
			// the exackt cause for the exception is used to generate a proper message text
			ex.printStackTrace();
			return ex.getMessage();
		}
		finally // the reader is vital and is closed in any case before leaving the task.
		{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					// As in the export, this return in finally overrides a result already returned
					// from the try or catch.
					return ex.getMessage();
				}
			}
		}

		// Import was completed; a null result makes onPostExecute show the done message.
		return null;
	}

	/**
	 * after the import is finished 😄 the database is closed, just as the progress dailog, and
	 * the calling activity is informed about the unit that might have changed. Its listener
	 * can decide, if the data needs to be updated or not.
	 *
	 * @param result If no error occured, then null, otherwise the message of the occuring error
	 *               is transmitted.
	 */
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		database.close();
		if (progressDialog == null)
			return;
		progressDialog.dismiss();
		progressDialog = null;
		if (result == null)
			Toast.makeText(context, R.string.importdone, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		// The callback receives the unit read from the file's U line, or the unchanged unit if
		// there was none.
		if (callback != null)
			callback.onImportFinished(unit);
	}

	/**
	 * is the import is cancelled, the database will be cleared and a toast will show this to
	 * the user. Without this the user wouldn't be sure what it means to import the same file
	 * again.
	 *
	 */
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		if (progressDialog != null)
			progressDialog.setMessage(context.getString(R.string.import_dialog_cancel_message));
		// delete the database tables
		database.execSQL("DELETE FROM Fueling");
		database.execSQL("DELETE FROM Vehicle");
		database.execSQL("DELETE FROM sqlite_sequence");
		database.close();
		Toast.makeText(context, R.string.importcancelled, Toast.LENGTH_LONG).show();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Unlike onPostExecute, the unit from a U line is discarded here and the current unit is
		// reported.
		if (callback != null)
			callback.onImportFinished(MainActivity.unit);
	}

	/**
	 * before the actual file import can start, the dialog needs to inform the user about what
	 * is happening. In addition the cancel button allows the user to cancel the file import.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(R.string.import_dialog_title);
		progressDialog.setMessage(context.getString(R.string.import_dialog_message));
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The import loop checks isCancelled before each line, so it stops reading and
				// onCancelled runs.
				ImportTask.this.cancel(false);
			}
		});
		progressDialog.show();
		database = (new ConsumptionDatabaseHelper(context)).getWritableDatabase();
	}

}

package de.nornera.consumption;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;

import app.ui.DialogHelper;

/**
 * The export of vehicles and fuelings and mileages is done with an AsyncTask.
 *
 * It is executed asynchronously, but shows a progress dialog during the export.
 *
 * The export file can be shared by the user through installed applications.
 */
class ExportTask extends AsyncTask<Void, Integer, String>
{

	// file to export the content into
	private final File file;
	// URI of the file
	private final String uri;
	// context of the main activity
	private Context context;
	// The db helper handles database creation and access
	private SQLiteDatabase database;
	// The progress dialog is shown during export
	private ProgressDialog progressDialog;

	/**
	 * the constructor stores all objects that are required for a successful export
	 *
	 * @param context The activity that shows the progress dialog and started the export
	 * @param uri the URI of the export file, used from Android 13 on
	 */
	ExportTask(Context context, String uri)
	{
		this.context = context;
		this.uri = uri;

		// From Tiramisu on, no File is built and the export goes to the content URI instead. With
		// file left null, onPostExecute skips the share dialog and onCancelled has nothing to
		// delete.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			file = null;
		else {
			File rootPath;
			// From R on, the file is placed in the public documents directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			else
				rootPath = Environment.getExternalStorageDirectory();

			// The name is fixed, and FileWriter truncates an existing file, so every export
			// overwrites the previous consumption.csv.
			file = new File(rootPath, "consumption.csv");
		}
	}

	/**
	 * This method is executed in an Thread and not the main thread.
	 * It shall only use data from the activity that is ready at the time to start the task.
	 * @param voids nothing required
	 * @return null if export was successful, "EACCES" if access was denied, or an exception message
	 */
	@Override
	protected String doInBackground(Void... voids)
	{
		// The file will be created and filled using the BufferedWriter
		BufferedWriter writer = null;
		// the cursors to fetch all the vehicles and fuelings step wise, closed in finally as well
		// when writing fails
		Cursor c = null;
		Cursor fuelingCursor = null;
		// the database is used quite often, so saving a few chars to shorten the lines helps to
		// increase legibility
		SQLiteDatabase db = database;
		try
		{
			// before starting to write into the file, the number of records will be counted, so
			// that the progress dialog can be set up.
			int records = ConsumptionDatabaseHelper.countVehicles(db) + ConsumptionDatabaseHelper.countFuelings(db);
			// The dialog is created in onPreExecute and only set back to null in onPostExecute or
			// onCancelled, which both run after this method.
			if(progressDialog != null)
				// The progress dialog can show a progressbar for the number of records written.
				progressDialog.setMax(records);
			// start the progress at zero
			publishProgress(0);
			// initialize the file writer
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				OutputStream out = context.getContentResolver().openOutputStream(Uri.parse(uri));
				// Without an explicit charset, OutputStreamWriter uses the platform default, which
				// is UTF-8 on Android.
				writer = new BufferedWriter(new OutputStreamWriter(out));
			} else
				writer = new BufferedWriter(new FileWriter(file));
			// the lines are written into a StringBuilder, so that they can be written to the file
			// in one turn.
			StringBuilder b = new StringBuilder();
			// the first line written is an U + the unit for which the file is exported
			b.append("U;").append(MainActivity.unit).append("\n");
			// set the progresss to 1 once the file header is prepared
			publishProgress(1);
			// query all vehicles from the database
			c = db.rawQuery("SELECT * FROM Vehicle ORDER BY Name;", null);
			// move to the cursor to first position, so that c.isAfterLast() can be queried on an
			// empty database as well.
			c.moveToFirst();
			// One step is already counted for the header line. Each fueling and each vehicle then
			// adds one, so 2 vehicles with 5 fuelings end at 1 + 5 + 2 = 8.
			int recordCount = 1;
			// on all vehicles...
			while(!c.isAfterLast())
			{
				// the vehicles name and license plate can be exported from the cursor with the next line
				b.append("V;").append(c.getString(1)).append(";").append(c.getString(2)).append("\n");
				// dump these lines to the file
				writer.append(b);
				// and clean the StringBuilder for the next run
				b.delete(0, b.length());
				// For every vehicle a new cursor is required to read the fuelings of that
				// vehicle
				fuelingCursor = db.rawQuery("SELECT * FROM Fueling WHERE VehicleId = " + c.getLong(0) + " ORDER BY Mileage;", null);
				// and again the cursors position needs to move to first for being able to query
				// if it is empty.
				fuelingCursor.moveToFirst();
				// for each fueling of the vehicle
				while(!fuelingCursor.isAfterLast())
				{
					// the lines have the information that the file is about fuelings, followed
					// by the columns 2 to 6 of the fueling record.
					b.append("F;").append(fuelingCursor.getInt(2)).append(";").append(fuelingCursor.getString(3)).append(";").append(fuelingCursor.getFloat(4)).append(";").append(fuelingCursor.getFloat(5)).append(";").append(fuelingCursor.getInt(6)).append("\n");
					// dump the lines for a single fueling to the file
					writer.append(b);
					// and clear the StringBuilder for the next fueling
					b.delete(0, b.length());
					// move the fuelings cursor to the next position (fueling)
					fuelingCursor.moveToNext();
					// and send the progress that a single fueling was exported
					recordCount++;
					// Fuelings are counted before their vehicle, so progress moves within a
					// vehicle's block and not only between vehicles.
					publishProgress(recordCount);
				}
				// close the fuelings cursor before it gets reused for the next vehicle
				fuelingCursor.close();
				// move the vehicles cursor to the next position (vehicle)
				c.moveToNext();
				// the progress is counted up for every vehicle as well.
				recordCount++;
				publishProgress(recordCount);
			}
			// and finally close the vehicles cursor like the fuelings cursor before as well
			c.close();
		}
		// errors could have happened either because of file access rights or due to any other
		// reason. These are treaded seperatly, but in both cases a message is returned as result
		// and indicates the failure, so that the progress dialog can be closed and an toast
		// be displayed to inform the user about the failure.
		catch (FileNotFoundException e)
		{
			// The literal "EACCES" is returned as a marker. onPostExecute compares against it to
			// show the path dialog instead of a toast.
			if (e.getMessage().contains("EACCES"))
			{
				e.printStackTrace();
				return "EACCES";
			}
			else
			{
				e.printStackTrace();
				return e.getMessage();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return e.getMessage();
		}
		finally // the file is vital and is closed in any case before leaving the task.
		{
			if (c != null)
				c.close();
			if (fuelingCursor != null)
				fuelingCursor.close();
			try
			{
				// The writer is still null when opening the stream or file failed, and there is
				// nothing to close.
				if (writer != null) {
					writer.flush();
					writer.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A return in finally replaces whatever the try or catch already returned. A
				// failing close therefore turns a success into an error message or replaces an
				// earlier one.
				return e.getMessage();
			}
		}
		// and after successfully finishing the task a null string indicates this sucess, since
		// it is used in the onPostExecute method to create a result toast and the possibility to
		// share the file using an usual Android share dialog.
		return null;
	}

	/**
	 * the only relevant data to change the content of the progress dialog is the number of
	 * records exported so far, which is sent to the UI thread to increase the progress dialog.
	 *
	 * @param values in theory, multiple progress values can be send here, but the progress is
	 *               only set when exactly one value is given.
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// Only a single value is applied. With several values, all of them are ignored instead of
		// picking one.
		if (progressDialog != null && values != null && values.length == 1)
			progressDialog.setProgress(values[0]);
	}

	/**
	 * when the task is finished, the database is closed, just as the progress dailog and
	 * a result toast is shown. If no error occured and the file exists, then the user gets a
	 * dialog inviting him to share the file, otherwise an error is shown.
	 *
	 * @param result If no error occured, then null, otherwise the message of the occuring error
	 *               is transmitted.
	 *
	 * see doInBackground() -> return
	 */
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		// The database opened in onPreExecute is closed here or in onCancelled, since AsyncTask
		// runs only one of the two for a task.
		database.close();
		// Without the dialog, no result message or share dialog is shown at all.
		if (progressDialog == null)
			return;
		progressDialog.dismiss();
		progressDialog = null;
		if (result != null)
		{
			if (result.equals("EACCES"))
				DialogHelper.showMessage(context, file.getAbsolutePath());
			else
				Toast.makeText(context, result, Toast.LENGTH_LONG).show();
		}
		else if (file != null && file.exists())
		{
			AlertDialog.Builder d = new AlertDialog.Builder(context);
			// The share dialog is offered only when a real file exists, which is the path before
			// Tiramisu.
			d.setTitle(R.string.share).setMessage(context.getResources().getString(R.string.file) + " \"" + file + "\" " + context.getResources().getString(R.string.created) + "\n\n" + context.getResources().getString(R.string.sharefile)).setPositiveButton(R.string.send_ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							Uri uri = FileProv.getUriForFile(context, "de.nornera.consumption.provider", file);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							shareIntent.setType("text/*");
							// The receiving app opens a content URI it has no rights to on its
							// own, so read access is granted with the intent.
							shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							try
							{
								// startActivity throws when no installed app handles ACTION_SEND
								// with this type. That case becomes a toast instead of a crash.
								context.startActivity(shareIntent);
							}
							catch (Exception e)
							{
								Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			AlertDialog dialog = d.create();
			dialog.show();
		}
		else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			Toast.makeText(context, context.getResources().getString(R.string.file) + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
        else
		{
			String fileName;
			try
			{
				// Only the last path segment goes into the toast. For example, a path ending in
				// /docs/consumption.csv shows consumption.csv, and an unparsable URI shows an
				// empty name.
				fileName = Paths.get(new URI(uri).getPath()).getFileName().toString();
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
				fileName = "";
			}
			Toast.makeText(context, context.getResources().getString(R.string.file) +  " " + fileName + " " + context.getResources().getString(R.string.created), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * At least when the process is cancelled, the user need an message so that the user knows
	 * that it has actually happend.
	 */
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		database.close();
		if (progressDialog != null)
			progressDialog.setMessage(context.getString(R.string.export_dialog_cancel_message));
		// onCancelled runs only after doInBackground has returned, so the complete written file is
		// removed. From Tiramisu on, file is null and the target behind the URI stays.
		if (file != null && file.exists())
			file.delete();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * before the actual file export can start, the dialog needs to inform the user about what
	 * is happening. In addition the cancel button allows the user to cancel the file export.
	 * When the file export is done first, the progress dailog is closed.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(true);
		progressDialog.setTitle(R.string.export_dialog_title);
		progressDialog.setMessage(context.getString(R.string.export_dialog_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// cancel(false) does not interrupt the background thread, and the export loop
				// never checks isCancelled. The export runs to the end, then onCancelled runs
				// instead of onPostExecute.
				ExportTask.this.cancel(false);
			}
		});
		progressDialog.show();
		// The database is opened on the UI thread before doInBackground starts. AsyncTask makes
		// this assignment visible to the background thread.
		database = (new ConsumptionDatabaseHelper(context)).getReadableDatabase();
	}

}

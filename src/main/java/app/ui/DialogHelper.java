/*
 * Static helpers for Android screens: alert dialogs built from string resources, a character
 * filter that can be attached to an EditText, checks of the device's UI mode and model, and a
 * browser launch. No state is kept between calls; each method works only from its arguments and
 * the Context passed in. The permission dialog sends the user to this app's system settings page
 * and reports a cancel through the optional callback.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DialogHelper {
	/**
	 * The message is wrapped between the errorPrefix and errorSuffix resource strings, and the OK
	 * button only dismisses, so nothing runs after the dialog closes.
	 */
	public static void showMessage(final Context context, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(StringIds.dialogTitle));
		builder.setMessage(context.getResources().getString(StringIds.errorPrefix) + msg + context.getResources().getString(StringIds.errorSuffix));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * permissionType 1 or 2 names a single permission; any other value, such as 0 or 3, names
	 * both, joined as "first joiner second". The callback runs only on cancel, which the Cancel
	 * button triggers through dialog.cancel(); the settings button calls no callback.
	 */
	public static void showPermissionDialog(final Context context, final int permissionType, final PermissionCallback callback) {
		String permission = "";
		
		if (permissionType == 1)
			permission = context.getResources().getString(StringIds.permissionFirst);
		else if (permissionType == 2)
			permission = context.getResources().getString(StringIds.permissionSecond);
		else
			permission=context.getResources().getString(StringIds.permissionFirst) + " " + context.getResources().getString(StringIds.joiner) + " " + context.getResources().getString(StringIds.permissionSecond);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(StringIds.dialogTitle));
		builder.setMessage(context.getResources().getString(StringIds.permissionPrefix) + permission + context.getResources().getString(StringIds.permissionSuffix));
		builder.setPositiveButton(context.getResources().getString(StringIds.openSettings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The "package:" URI points the settings screen at this app's own details page.
				Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setData(Uri.parse("package:" + context.getPackageName()));
				context.startActivity(i);
			}
		});
		builder.setNegativeButton(context.getResources().getString(StringIds.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (callback != null)
					callback.onPermissionDenied(permissionType);
			}
		});

		builder.show();
	}
	
	/**
	 * Each replacement swaps one character for one character, so the length never changes, which
	 * addSanitizingWatcher relies on to restore the cursor. Example: a<b;"c" becomes a-b,'c'. A
	 * null text throws a NullPointerException at the first replace.
	 */
	public static String sanitizeText(String text) {
		String result = text;
		result = result.replace("\"", "'");
		result = result.replace(";", ",");
		result = result.replace("&", "+");
		result = result.replace("<", "-");
		result = result.replace(">", "-");
		result = result.replace("\n", ".");
		return result;
	}
	
	/**
	 * Both test the television bits of the UI mode, and the model prefix "AFT" separates them, so
	 * at most one returns true for a context; callers check both to cover every television.
	 */
	public static boolean isTelevisionDevice(Context context) { return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) && !Build.MODEL.startsWith("AFT"); }
	public static boolean isFireTv(Context context) { return ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) && Build.MODEL.startsWith("AFT"); }

	/**
	 * setText inside afterTextChanged fires this watcher again; the second pass finds nothing to
	 * replace, so the equals check ends the recursion. The saved cursor index stays in range
	 * because sanitizing keeps the length.
	 */
	public static void addSanitizingWatcher(final EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String sanitized = DialogHelper.sanitizeText(s.toString());
				
				if (!sanitized.equals(s.toString())) {
					int pos = editText.getSelectionStart();
					editText.setText(sanitized);
					editText.setSelection(pos);
				}
			}
		});
	}
	
	public static void openWebsite(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-developer.example"));
		context.startActivity(intent);
	}
}

/*
 * Keeps the R.string ids that DialogHelper builds its error and permission dialogs from: the
 * title, the prefix and suffix parts, the first and second permission parts with their joiner, and
 * the two button labels.
 */
package app.ui;

import de.nornera.consumption.R;

/**
 * The string resources that DialogHelper joins into its error and permission dialogs.
 */
public class StringIds {
	public static final int dialogTitle = R.string.dialog_title;
	public static final int errorPrefix = R.string.error_prefix;
	public static final int errorSuffix = R.string.error_suffix;
	public static final int permissionFirst = R.string.permission_first;
	public static final int permissionSecond = R.string.permission_second;
	public static final int joiner = R.string.joiner;
	public static final int permissionPrefix = R.string.permission_prefix;
	public static final int permissionSuffix = R.string.permission_suffix;
	public static final int openSettings = R.string.open_settings;
	public static final int cancel = R.string.cancel;
}

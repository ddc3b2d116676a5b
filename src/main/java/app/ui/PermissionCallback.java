package app.ui;

/**
 * Told by DialogHelper.showPermissionDialog when the user declines the permission.
 */
public interface PermissionCallback {
	void onPermissionDenied(int permissionType);
}

package callbacks;

/**
 * Told by ImportTask, once the import is finished or cancelled, of the unit to switch to.
 */
public interface ImportCallback {
	void onImportFinished(int unit);
}

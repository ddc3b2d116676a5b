package de.nornera.consumption;

import android.support.v4.content.FileProvider;

/**
 * The app's provider of content URIs for the export file, declared in the manifest under the
 * authority de.nornera.consumption.provider.
 */
public class FileProv extends FileProvider {
}

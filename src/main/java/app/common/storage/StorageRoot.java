/*
 * Wraps the tree Uri of one document-tree grant. isGranted checks it against the app's persisted
 * Uri permissions, while isWritable and getDirectory resolve it through DocumentFile to test write
 * access or get the root folder.
 */
package app.common.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * A kept document-tree grant.
 */
public class StorageRoot {

    private final Uri uri;

    public StorageRoot(Uri uri) {
        this.uri = uri;
    }

    /**
     * True while the tree Uri is still among the persisted Uri permissions.
     */
    public boolean isGranted(Context context) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Both read and write must be held on exactly this Uri, so a read-only grant, or a
            // grant on another tree, gives false.
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) return true;
        }
        return false;
    }

    public boolean isWritable(Context context) {
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        return dir != null && dir.canWrite();
    }

    /**
     * The root folder of the grant.
     */
    public DocumentFile getDirectory(Context context) throws StorageException {
        DocumentFile dir = DocumentFile.fromTreeUri(context, uri);
        // A tree that resolves to null or to a non-folder is reported as a StorageException rather
        // than returned.
        if (dir == null || !dir.isDirectory()) throw new StorageException("Cannot open " + uri);
        return dir;
    }
}

package app.common.storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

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
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) return true;
        }
        return false;
    }
}

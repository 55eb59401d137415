package app.common.storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

/**
 * Document-tree grants for the primary volume and a removable (SD card) volume. A grant is kept
 * as the tree Uri in the default preferences under the name the caller gives.
 */
public class UriHelper {

    private final SharedPreferences prefs;

    public UriHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The kept grant stored under name, or null when none was kept.
     */
    public StorageRoot getGrant(String name) {
        String uri = prefs.getString(name, null);
        return uri == null ? null : new StorageRoot(Uri.parse(uri));
    }

    /**
     * Takes the persistable permission on the tree Uri of a grant result and keeps it under name.
     */
    public void storeGrant(Context context, String name, Intent data) {
        if (data == null || data.getData() == null) return;
        Uri tree = data.getData();
        context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putString(name, tree.toString()).apply();
    }

    /**
     * The MIME type of a content or file Uri, or null when it is not known.
     */
    public String getMimeType(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) return context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    public Intent createPrimaryGrantIntent(Context context) {
        Intent intent = createGrantIntent(context, false);
        return intent != null ? intent : new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * Null when there is no removable volume.
     */
    public Intent getSdCardAccessIntent(Context context) {
        return createGrantIntent(context, true);
    }

    private static Intent createGrantIntent(Context context, boolean removable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            if (removable ? volume.isRemovable() : volume.isPrimary()) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? volume.createOpenDocumentTreeIntent()
                        : volume.createAccessIntent(null);
            }
        }
        return null;
    }
}

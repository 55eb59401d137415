package app.common.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Opens the document behind a content or file Uri.
 */
public final class ContentFileLoader {

    /**
     * The document for a content or file Uri, or null for any other Uri. The caller checks
     * canRead() and uses mimeType (from UriHelper.getMimeType) as it needs.
     */
    public static DocumentFile open(Context context, Uri uri, String mimeType) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) return DocumentFile.fromFile(new File(uri.getPath()));
        if ("content".equals(uri.getScheme())) return DocumentFile.fromSingleUri(context, uri);
        return null;
    }
}

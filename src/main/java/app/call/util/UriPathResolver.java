package app.call.util;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.List;

/**
 * Turns a storage-access-framework URI of the device's storage (a folder the user picked, or a document in it)
 * into the file-system path it stands for.
 */
public class UriPathResolver {

    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * "content://com.android.externalstorage.documents/tree/primary%3ARecordings%2FCall" gives
     * "/storage/emulated/0/Recordings/Call" (the primary volume's path), and a volume such as "1A2B-3C4D" gives
     * "/storage/1A2B-3C4D/...". Returns null for a URI of another provider or without a document id.
     */
    public static String getPathFromUri(Uri uri) {
        if (uri == null || !EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            return null;
        }
        String documentId;
        List<String> segments = uri.getPathSegments();
        try {
            documentId = segments.size() >= 2 && "document".equals(segments.get(segments.size() - 2))
                    ? DocumentsContract.getDocumentId(uri)
                    : DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (TextUtils.isEmpty(documentId)) {
            return null;
        }
        int colon = documentId.indexOf(':');
        String volume = colon >= 0 ? documentId.substring(0, colon) : documentId;
        String relativePath = colon >= 0 ? documentId.substring(colon + 1) : "";
        String root = "primary".equalsIgnoreCase(volume)
                ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return relativePath.isEmpty() ? root : root + "/" + relativePath;
    }
}

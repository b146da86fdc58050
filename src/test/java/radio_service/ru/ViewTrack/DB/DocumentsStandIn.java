/*
 * A content provider that plays the storage access framework for the export and import tests.
 * tree() and document() build the URIs the tests hand to the activity. Each document id maps to a
 * file under the cache folder, with the colon turned into a slash: "primary:Export/Line B.track"
 * becomes documents/primary/Export/Line B.track. call() answers a create request by naming a child
 * URI without creating anything. openFile() then creates the parent folders, and the open mode
 * decides whether the file is written or read.
 */
package radio_service.ru.ViewTrack.DB;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the phone's document provider behind the storage access framework: documents
 * are files under the app's cache folder; a query answers the provider's usual first columns.
 */
public class DocumentsStandIn extends ContentProvider {
    public static final String AUTHORITY = "test.documents";

    public static Uri tree(String treeId) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeId);
    }

    public static Uri document(String treeId, String name) {
        // The child's document id is the tree id, a slash and the name, which is the form file()
        // expects.
        return DocumentsContract.buildDocumentUriUsingTree(tree(treeId), treeId + "/" + name);
    }

    public static File file(String documentId) {
        return new File(radio_service.ru.TestSupport.app().getCacheDir(), "documents/" + documentId.replace(':', '/'));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Whatever method is named, the answer is a child URI whose document id is the parent id,
        // a slash and the display name. No file exists until openFile runs.
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent) + "/" + name));
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        // The display name is the text after the last slash of the id, so
        // "primary:Export/notes.txt" gives "notes.txt". The MIME type is always octet-stream.
        cursor.addRow(new Object[]{id, "application/octet-stream", id.substring(id.lastIndexOf('/') + 1)});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(DocumentsContract.getDocumentId(uri));
        // Creating the parent folders lets a write-mode open create a file in a folder nobody has
        // made.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

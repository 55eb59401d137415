package app.common.storage;

import androidx.documentfile.provider.DocumentFile;

/**
 * Makes folders and files inside a document tree.
 */
public final class FileCreator {

    /**
     * The folder name inside parent, made when it does not exist yet.
     */
    public static DocumentFile createDirectory(DocumentFile parent, String name) throws StorageException {
        DocumentFile dir = parent.findFile(name);
        if (dir == null || !dir.isDirectory()) dir = parent.createDirectory(name);
        if (dir == null) throw new StorageException("Cannot create directory " + name);
        return dir;
    }

    public static DocumentFile createFile(DocumentFile parent, String name, String mimeType) throws StorageException {
        DocumentFile file = parent.createFile(mimeType, name);
        if (file == null) throw new StorageException("Cannot create file " + name);
        return file;
    }
}

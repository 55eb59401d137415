package app.common.storage;

/**
 * A folder or file that could not be found or made.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }
}

package app.notification.bundle;

import android.os.Bundle;

/**
 * Request Verifier
 *
 * verify if a bundle request is correct
 */
public interface RequestVerifier {
    /**
     * Returns false when the bundle lacks the fields its operation needs.
     */
    boolean verify(Bundle bundle);
    /**
     * The operation this verifier checks.
     */
    Operation getOperation();
}

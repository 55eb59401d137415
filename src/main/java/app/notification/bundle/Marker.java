package app.notification.bundle;

/**
 * Marker interface
 */
public interface Marker {
}

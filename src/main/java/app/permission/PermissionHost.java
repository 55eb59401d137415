/*
 * Lets PermissionDialog reach the requester of the activity or fragment showing it.
 */
package app.permission;

public interface PermissionHost {
	public PermissionRequester getRequester();
}

/*
 * Checked exception with a fixed message for a project stuck in pending status.
 */
package io.garravex.ciclient.exceptions;

public class ProjectInPendingStatusException extends Exception {

    public ProjectInPendingStatusException() {
        super("Project hangs in pending status.");
    }
}

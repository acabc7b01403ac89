/*
 * Stand-in for the novoda download manager's DestroyListener (not served by any Maven registry):
 * told when the manager has no work left and lets go of the modules it got from the app.
 */
package com.novoda.downloadmanager.lib;

public interface DestroyListener {

    void onDownloadManagerModulesDestroyed();
}

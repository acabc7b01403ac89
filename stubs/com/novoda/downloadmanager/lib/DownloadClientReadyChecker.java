/*
 * Stand-in for the novoda download manager's DownloadClientReadyChecker (not served by any Maven
 * registry): asked before each transfer starts; false keeps the download pending.
 */
package com.novoda.downloadmanager.lib;

import com.novoda.downloadmanager.Download;

public interface DownloadClientReadyChecker {

    boolean isAllowedToDownload(Download download);
}

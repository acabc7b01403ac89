/*
 * Stand-in for the novoda download manager's DownloadManagerModules (not served by any Maven
 * registry): the app's notification customisers, ready checker and destroy listener. The
 * application context implements Provider; the manager asks it once it has work.
 */
package com.novoda.downloadmanager.lib;

import android.content.Context;

import com.novoda.downloadmanager.notifications.DownloadingNotificationCustomiser;
import com.novoda.downloadmanager.notifications.QueuedNotificationCustomiser;

public final class DownloadManagerModules {

    public interface Provider {
        DownloadManagerModules provideDownloadManagerModules();
    }

    final Builder modules;

    private DownloadManagerModules(Builder modules) {
        this.modules = modules;
    }

    public static final class Builder {
        QueuedNotificationCustomiser queued;
        DownloadingNotificationCustomiser downloading;
        DownloadClientReadyChecker checker;
        DestroyListener destroyListener;

        /** This stand-in needs no context. */
        public static Builder from(Context context) {
            return new Builder();
        }

        public Builder withQueuedNotificationCustomiser(QueuedNotificationCustomiser customiser) {
            queued = customiser;
            return this;
        }

        public Builder withDownloadingNotificationCustomiser(DownloadingNotificationCustomiser customiser) {
            downloading = customiser;
            return this;
        }

        public Builder withDownloadClientReadyChecker(DownloadClientReadyChecker readyChecker) {
            checker = readyChecker;
            return this;
        }

        public Builder withDestroyListener(DestroyListener listener) {
            destroyListener = listener;
            return this;
        }

        public DownloadManagerModules build() {
            return new DownloadManagerModules(this);
        }
    }
}

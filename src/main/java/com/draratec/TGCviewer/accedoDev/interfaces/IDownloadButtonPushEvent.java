package com.draratec.TGCviewer.accedoDev.interfaces;

/**
 * Clicks on a CircularProgress download button, by its mode, with the button's list position.
 */
public interface IDownloadButtonPushEvent {

    void downloadStartEvent(int position);

    void pauseDownloadEvent(int position);

    void resumeDownloadEvent(int position);

    void localModeClickEvent(int position);
}

package com.draratec.TGCviewer.accedoDev.interfaces;

import draratec.com.framework.models.database.Course;
import draratec.com.framework.models.database.Lecture;

/**
 * The control of the audio service, implemented by the binder it returns.
 */
public interface IServiceMonitor {

    /** ties the service to the course and the listener it reports to **/
    void createServiceMonitor(Course course, IMusicServiceListener listener);

    void audioPlayStopUIEvent(Lecture lecture, int lecturePosition);

    void audioSeekUIEvent(int seekTime);

    /** pauses the playing lecture or plays the paused one; returns whether there was one **/
    boolean togglePlayer();

    /** pauses the player when asked to **/
    void onPause(boolean pause);

    int getLecturePosition();

    void closeNotificationBar();

    void abortPlaying();
}

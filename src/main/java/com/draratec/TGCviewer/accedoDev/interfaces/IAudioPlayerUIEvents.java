package com.draratec.TGCviewer.accedoDev.interfaces;

import com.draratec.TGCviewer.accedoDev.adapters.LecturesListAdapter;

import draratec.com.framework.models.database.Lecture;

/**
 * What the lecture list asks of the screen that plays audio lectures.
 */
public interface IAudioPlayerUIEvents {

    void setLectureAdapter(LecturesListAdapter adapter);

    /** plays the lecture at the list position, or stops it when it is playing **/
    void AudioPlayStopUIEvent(Lecture lecture, int lecturePosition);

    void AudioSeekUIEvent(int seekTime);
}

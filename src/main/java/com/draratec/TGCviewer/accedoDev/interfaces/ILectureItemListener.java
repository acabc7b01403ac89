package com.draratec.TGCviewer.accedoDev.interfaces;

import draratec.com.framework.models.database.Lecture;

/**
 * What the player asks of the screen that holds the course's lecture list. Times are seconds.
 */
public interface ILectureItemListener {

    Lecture getLectureItem(int index);

    int getLectureItemCount();

    void setCurrentLectureItem(int index);

    void onUpdateLectureComplete(int time, boolean save);

    void onPlayerTiming(int time, boolean save);

    void onUpdateCourseProgress(Lecture lecture);

    void onUpdateLecture(Lecture lecture, boolean save);

    void refreshLectureList();
}

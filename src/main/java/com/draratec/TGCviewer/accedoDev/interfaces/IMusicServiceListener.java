package com.draratec.TGCviewer.accedoDev.interfaces;

import com.draratec.TGCviewer.accedoDev.common.Enums;

import draratec.com.framework.models.database.Lecture;

/**
 * What the audio service reports to the screen it plays for.
 */
public interface IMusicServiceListener {

    void updateMusicLectureStatus(int time, boolean save);

    void updatePlayerState(Enums.PLAYER_STATE state);

    void displayErrorDialog();

    void updateLastLectureProgress(Lecture lecture);
}

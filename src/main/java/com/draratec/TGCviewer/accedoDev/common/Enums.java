package com.draratec.TGCviewer.accedoDev.common;

/**
 * Enumerations shared by the screens.
 */
public class Enums {

    /** the modes of a CircularProgress download button, and of the guidebook button **/
    public enum CIRCULAR_PROGRESS {
        REMOTE,
        IN_PROGRESS,
        RESUME,
        LOCAL
    }

    /** the states MusicService reports to its listener **/
    public enum PLAYER_STATE {
        SEEK,
        LOADING,
        PLAYING,
        PAUSED,
        ENDED,
        FAILED
    }

    /** the legal pages; EULAFragment stores the ordinal, so the order must stay **/
    public enum EULA {
        TERMS_CONDITIONS,
        PRIVACY_POLICY
    }
}

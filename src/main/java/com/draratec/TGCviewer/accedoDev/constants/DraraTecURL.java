package com.draratec.TGCviewer.accedoDev.constants;

import draratec.com.framework.constants.ServiceConstants;

/**
 * Addresses of the backend's files, built on the setting that points the app at the server
 * (ServiceConstants.SERVER_URL). The parts in braces are filled in by the callers.
 */
public class DraraTecURL {

    /** answers 200 when the video lecture has an audio soundtrack, else 404 **/
    public static final String audioSoundtrackUrl = ServiceConstants.SERVER_URL + "/files/soundtrack/{courseId}/{lectureId}";

    /** the lecture media, the source of downloads **/
    public static final String mediaUrl = ServiceConstants.SERVER_URL + "/files/media/{mediaId}";
}

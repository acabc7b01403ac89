/*
 * Stand-in for the Bitmovin player SDK (a video renderer; not served by any Maven registry).
 */
package com.bitmovin.player.api.event.data;

public class ErrorEvent extends BitmovinPlayerEvent {

    private final int code;
    private final String message;

    public ErrorEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

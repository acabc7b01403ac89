package draratec.com.framework.constants;

/**
 * What a lecture is played as: its video, its audio, or the audio soundtrack of a video lecture.
 */
public enum StreamType {
    VIDEO,
    AUDIO,
    SOUNDTRACK
}

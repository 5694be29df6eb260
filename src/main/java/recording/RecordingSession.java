package recording;

/**
 * A recording session that FloatingService pauses, resumes and releases when one is set.
 */
public interface RecordingSession {

    void pause();

    void resume();

    void release();
}

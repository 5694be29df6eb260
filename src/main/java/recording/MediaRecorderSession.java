package recording;

import android.media.MediaRecorder;

/**
 * The session of a screen recording: pauses, resumes and releases the MediaRecorder that it is given.
 */
public class MediaRecorderSession implements RecordingSession {

    private final MediaRecorder mediaRecorder;

    public MediaRecorderSession(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    @Override
    public void pause() {
        mediaRecorder.pause();
    }

    @Override
    public void resume() {
        mediaRecorder.resume();
    }

    @Override
    public void release() {
        mediaRecorder.release();
    }
}

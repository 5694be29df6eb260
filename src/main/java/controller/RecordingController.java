package controller;

/**
 * Controls a running screen recording; FloatingService pauses and resumes through it when one is
 * set.
 */
public interface RecordingController {

    void setRecording(boolean recording);

    void release();
}

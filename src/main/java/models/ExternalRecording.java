package models;

/**
 * A recording made for another app; Gson stores these as a JSON list.
 */
public class ExternalRecording {

    private String videoPath;

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}

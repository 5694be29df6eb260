package ko.screen.videorecorder.capture.video.screenrecorder.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;
import ko.screen.videorecorder.capture.video.screenrecorder.R;

/**
 * A dialog that plays the video at extra "VideoPath" and shows its file name. It opens once a
 * recording ends, so it has the running service put its notification back.
 */
public class ShowVideoDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatingService.sendControl(this, FloatingService.EXTRA_SHOW_GALLERY);
        String path = getIntent().getStringExtra("VideoPath");
        if (path == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_show_video);
        ((TextView) findViewById(R.id.txt_video_name)).setText(new File(path).getName());
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(path);
        videoView.start();
    }
}

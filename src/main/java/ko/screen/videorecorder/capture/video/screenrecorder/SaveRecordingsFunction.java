package ko.screen.videorecorder.capture.video.screenrecorder;

import com.google.gson.Gson;

import java.util.ArrayList;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import models.ExternalRecording;

/**
 * Turns the list of recordings made for other apps into the JSON that FloatingService stores.
 */
public class SaveRecordingsFunction implements Function<ArrayList<ExternalRecording>, SingleSource<String>> {

    private final Gson gson;

    public SaveRecordingsFunction(FloatingService service, Gson gson) {
        this.gson = gson;
    }

    @Override
    public SingleSource<String> apply(ArrayList<ExternalRecording> recordings) {
        return Single.just(gson.toJson(recordings));
    }
}

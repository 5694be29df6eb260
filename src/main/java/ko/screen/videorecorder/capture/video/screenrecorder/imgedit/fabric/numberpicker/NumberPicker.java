/*
 * Reads the SeekBar's progress, capped at 100 by setMax, as a value of at least 1, and passes each
 * real change of that value to one registered listener. The constructor installs its own seek-bar
 * listener, so a later call to setOnSeekBarChangeListener would end these reports. setValue goes
 * through setProgress, so changes made from code reach the listener the same way drags do.
 */
package ko.screen.videorecorder.capture.video.screenrecorder.imgedit.fabric.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A size picker: a bar from 1 to 100 that reports each change with the old and the new value.
 */
public class NumberPicker extends SeekBar {

    private ValueChangedListener listener;
    /**
     * Starts at 0, so the first report can carry 0 as oldVal.
     */
    private int value;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int oldValue = value;
                // Progress 0 maps to 1, so moving between 0 and 1 leaves value at 1 and sends no
                // report; moving from 5 to 0 reports 5 then 1.
                value = Math.max(1, progress);
                if (listener != null && oldValue != value) {
                    listener.onValueChanged(NumberPicker.this, oldValue, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setValue(int value) {
        setProgress(value);
    }

    public void setOnValueChangedListener(ValueChangedListener listener) {
        this.listener = listener;
    }

    public interface ValueChangedListener {

        void onValueChanged(NumberPicker picker, int oldVal, int newVal);
    }
}

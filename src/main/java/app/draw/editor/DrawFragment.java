/*
 * Lets the user draw on top of an image and save the result as a JPEG. onCreate reads the image
 * path from the arguments, onViewCreated wires the drawing view to three tool buttons, two size
 * pickers and a colour bar, and onActivityCreated loads the image and selects the pencil. The
 * pencil, eraser and colour buttons act as a toggle group: opening one panel highlights its
 * button, closes the other two panels and clears the other highlights. Tapping Done calls
 * saveImage, which hides the panels, waits 600 ms, captures drawLayout and hands the written file
 * back to ImageEditActivity.
 */
package app.draw.editor;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import imageload.ImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ko.screen.videorecorder.capture.video.screenrecorder.R;
import ko.screen.videorecorder.capture.video.screenrecorder.imgedit.ImageEditActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.imgedit.colorseekbar.ColorSeekBar;
import ko.screen.videorecorder.capture.video.screenrecorder.imgedit.fabric.DrawingView;
import ko.screen.videorecorder.capture.video.screenrecorder.imgedit.fabric.numberpicker.NumberPicker;

import callbacks.SuccessCallback;
import timing.Timer;

public class DrawFragment extends Fragment {

    public DrawingView drawView;
    public ColorSeekBar colorSeekBar;
    public ImageView drawImage;
    public NumberPicker pencilPicker, eraserPicker;
    public FrameLayout drawLayout;
    /**
     * Holds the "ImageExtra" argument, or stays null when no arguments were given. It is both the
     * image shown under the drawing and the value passed to createOutputPath.
     */
    public String imagePath;
    public Button pencilButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draw, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving does not consume the event. The result still comes from the superclass.
        if (item.getItemId() == R.id.action_done) {
            saveImage();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        drawView = view.findViewById(R.id.draw_view);
        drawImage = view.findViewById(R.id.img_draw);
        drawLayout = view.findViewById(R.id.lay_draw);
        pencilPicker = view.findViewById(R.id.num_picker_pencil);
        eraserPicker = view.findViewById(R.id.num_picker_eraser);
        // This starting colour is temporary. The Runnable posted at the end of this method
        // replaces it with black.
        drawView.setPenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        pencilButton = view.findViewById(R.id.btn_pencil);
        colorSeekBar = view.findViewById(R.id.color_seek_bar);
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.ColorChangeListener() {
            @Override
            public void onColorChanged(int currentColor, int alpha, int fraction) {
                // The listener ignores the currentColor argument and reads the colour back from
                // the bar.
                drawView.setPenColor(colorSeekBar.getColor());
            }
        });

        final Button colorButton = view.findViewById(R.id.btn_color);
        final Button eraserButton = view.findViewById(R.id.btn_eraser);
        pencilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pen mode is set on every tap, including the tap that closes the picker. Closing
                // the panel therefore leaves the pen active.
                drawView.usePen();
                drawView.setPenColor(colorSeekBar.getColor());

                // A GONE picker means the pencil panel is closed, so this tap opens it and resets
                // the other tools. Otherwise the tap only closes the panel and clears the
                // highlight.
                if (pencilPicker.getVisibility() == View.GONE) {
                    pencilButton.setBackgroundResource(R.drawable.round_blue_back);
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);

                    pencilPicker.setVisibility(View.VISIBLE);
                    eraserPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                } else {
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilPicker.setVisibility(View.GONE);
                }
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Eraser mode stays on after a second tap hides its picker. Only the pencil or
                // colour button switches back to the pen.
                drawView.useEraser();
                if (eraserPicker.getVisibility() == View.GONE) {
                    eraserButton.setBackgroundResource(R.drawable.round_blue_back);
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.VISIBLE);
                    pencilPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.GONE);
                } else {
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.GONE);
                }
            }
        });
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing a colour implies drawing, so the pen is selected before the panel
                // toggles.
                drawView.usePen();
                if (colorSeekBar.getVisibility() == View.GONE) {
                    colorButton.setBackgroundResource(R.drawable.round_blue_back);
                    eraserButton.setBackgroundColor(Color.TRANSPARENT);
                    pencilButton.setBackgroundColor(Color.TRANSPARENT);
                    eraserPicker.setVisibility(View.GONE);
                    pencilPicker.setVisibility(View.GONE);
                    colorSeekBar.setVisibility(View.VISIBLE);
                    drawView.setPenColor(colorSeekBar.getColor());
                } else {
                    colorButton.setBackgroundColor(Color.TRANSPARENT);
                    colorSeekBar.setVisibility(View.GONE);
                }
            }
        });

        pencilPicker.setOnValueChangedListener(new NumberPicker.ValueChangedListener() {
            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                // Picker values go straight to the view as stroke sizes, with no scaling.
                drawView.setPenSize(newVal);
            }
        });
        eraserPicker.setOnValueChangedListener(new NumberPicker.ValueChangedListener() {
            @Override
            public void onValueChanged(NumberPicker picker, int oldVal, int newVal) {
                drawView.setEraserSize(newVal);
            }
        });
        // Defaults are a pen size of 5 and an eraser size of 35. The sizes are written to both the
        // pickers and drawView, so the two start out matching.
        drawView.usePen();
        pencilPicker.setValue(5);
        eraserPicker.setValue(35);
        drawView.setEraserSize(35);
        drawView.setPenSize(5);
        // The posted Runnable runs after this method returns, so black wins over the colorPrimary
        // set earlier. The pen colour is then taken from the bar so both agree.
        colorSeekBar.post(new Runnable() {
            @Override
            public void run() {
                colorSeekBar.setColor(Color.BLACK);
                drawView.setPenColor(colorSeekBar.getColor());
            }
        });
    }
    public void saveImage() {
        // The panels are hidden before beginSave and before the delayed capture runs.
        pencilPicker.setVisibility(View.GONE);
        eraserPicker.setVisibility(View.GONE);
        colorSeekBar.setVisibility(View.GONE);
        ((ImageEditActivity) getActivity()).beginSave();
        // The Handler is bound to the calling thread's looper. The capture therefore runs on that
        // thread 600 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Capture the drawing layout as a bitmap and write it out as JPEG
                drawLayout.buildDrawingCache();
                // createBitmap copies the cache, so the bitmap stays valid after
                // destroyDrawingCache frees the cache on the next line.
                Bitmap bitmap = Bitmap.createBitmap(drawLayout.getDrawingCache());
                drawLayout.destroyDrawingCache();
                try {
                    String path = ((ImageEditActivity) getActivity()).createOutputPath(imagePath);
                    FileOutputStream out = new FileOutputStream(path);
                    // Quality 100 is the highest JPEG setting. JPEG has no alpha channel, so any
                    // transparent pixels lose their transparency.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    ((ImageEditActivity) getActivity()).updateImage(path);
                    ((ImageEditActivity) getActivity()).finishEdit();
                    // The back stack is popped only when more than one entry exists. With 2
                    // entries it drops to 1; with a single entry nothing is popped.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                } catch (IOException e) {
                    // On failure finishEdit still runs, but updateImage is skipped and the
                    // fragment stays on the back stack.
                    e.printStackTrace();
                    ((ImageEditActivity) getActivity()).finishEdit();
                }
            }
        }, 600);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onViewCreated, so drawImage and pencilButton are already
        // set here.
        ImageLoader.with(this).load(imagePath).into(drawImage);
        ((ImageEditActivity) getActivity()).setToolbarTitle(getString(R.string.draw));
        // A simulated tap applies the pencil selection through the same handler as a real tap. If
        // the pencil picker is GONE, the tap opens it; otherwise it closes it.
        pencilButton.callOnClick();
        Timer.after(50, TimeUnit.MILLISECONDS).subscribe(new SuccessCallback<Long>() {
            @Override
            public void onError(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onSuccess(Long result) {
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments imagePath stays null, and that null is then passed to the image loader
        // and to createOutputPath.
        if (getArguments() != null) {
            imagePath = getArguments().getString("ImageExtra");
        }
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked, and
        // Done would never trigger saveImage.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated items are added after the ones the superclass adds to the host menu.
        inflater.inflate(R.menu.menu_sub_img_edit, menu);
    }
}

/*
 * Holds an in-memory list of VideoItem entries for a RecyclerView and binds each to a row of
 * R.layout.item_video. Items arrive one at a time through addItem, and each notifies only its own
 * new position. clear empties the list and refreshes it all. The list is the only state, and
 * onBindViewHolder rebuilds a row's text from it on every bind.
 */
package adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ko.screen.videorecorder.capture.video.screenrecorder.R;
import models.VideoItem;

/**
 * The gallery's rows: name, then duration (mm:ss), resolution and size.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    private final Context context;
    private final List<VideoItem> items = new ArrayList<>();

    public VideoAdapter(Context context, VideoAdapterListener listener, boolean isTrim) {
        this.context = context;
    }

    public void addItem(VideoItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent gives the row the parent's layout params, while false leaves
        // attaching the row to RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoItem item = items.get(position);
        holder.name.setText(item.getName());
        StringBuilder details = new StringBuilder();
        if (item.isVideo()) {
            // Duration is read as milliseconds, and only whole seconds are kept: 125000 becomes
            // 125 s, shown as 02:05. Minutes are not capped at 59, so 3700 s reads 61:40.
            long seconds = item.getDuration() / 1000;
            details.append(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)).append("  ");
        }
        if (item.getResolution() != null) {
            details.append(item.getResolution()).append("  ");
        }
        // The size is always shown, and every part before it ends in two spaces.
        details.append(Formatter.formatShortFileSize(context, item.getFileSize()));
        holder.details.setText(details);
    }

    public interface VideoAdapterListener {

        void onSelectionChanged();

        void onItemsChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView details;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.txt_video_name);
            details = view.findViewById(R.id.txt_video_details);
        }
    }
}

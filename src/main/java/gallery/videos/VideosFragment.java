/*
 * Scans the recordings directories on an IO thread and shows the results in a VideoAdapter on the
 * main thread. Each non-empty file becomes a VideoItem, and .mp4 items also get a duration and
 * resolution read through MediaMetadataRetriever. onResume calls refreshVideos, which checks
 * storage permission through the host GalleryActivity and then calls loadVideos to rebuild the
 * adapter and start a new load. Only one load subscription is kept: it is disposed before each new
 * load and when the view or fragment is destroyed. When a load ends with no items, the empty text
 * becomes a button that starts RecordingActivity, and the host is told once through its
 * checkEmptyGallery flag.
 */
package gallery.videos;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import ko.screen.videorecorder.capture.video.screenrecorder.FloatingService;
import ko.screen.videorecorder.capture.video.screenrecorder.R;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.GalleryActivity;
import ko.screen.videorecorder.capture.video.screenrecorder.activities.RecordingActivity;

import adapters.VideoAdapter;
import items.ListItem;
import models.VideoItem;
import utils.SettingsManager;
import utils.StorageUtils;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

/**
 * Lists recordings from the internal directory and, when SettingsManager enables external storage,
 * from the external directory too, newest first.
 */
public class VideosFragment extends Fragment {
    /**
     * Paging counter that starts at 1. It is reset to 1 on swipe refresh and incremented by
     * scrollListener near the end of the list while it is below maxPage.
     */
    public int page = 1;

    public View rootView;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public SwipeRefreshLayout swipeRefresh;
    public LinearLayout storagePermissionLayout;
    public LinearLayoutManager layoutManager;
    /**
     * Subscription of the current load, kept so that a new load or the teardown of the view or
     * fragment can dispose it and stop further delivery to the adapter.
     */
    public DisposableSubscriber<VideoItem> loadTask;
    /**
     * Read from the arguments in onCreate and passed unchanged to the VideoAdapter constructor.
     */
    public boolean isTrim;
    public List<ListItem> videos = new ArrayList<>();
    public VideoAdapter adapter;

    /**
     * Set to true by swipe refresh; scrollListener calls updateLoading(true) only while this is
     * set.
     */
    public boolean loadingMore;
    public int maxPage = 1;

    /**
     * Stores the flag in the argument bundle under the key "isTrim", which onCreate reads back, so
     * the value survives when the framework recreates the fragment.
     */
    public static VideosFragment newInstance(boolean isTrim) {
        VideosFragment fragment = new VideosFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isTrim", isTrim);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so files that were recorded or deleted while the fragment was
        // hidden show up.
        refreshVideos();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        recyclerView = view.findViewById(R.id.videos_img_list);
        storagePermissionLayout = view.findViewById(R.id.id_gallery_storage_permission_layout);
        emptyText = view.findViewById(R.id.txt_empty_list);
        // Swipe starts disabled; the refresh listener below enables it.
        swipeRefresh.setEnabled(false);

        // Scroll paging stays off until the first refresh attaches the listener.
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setEnabled(true);
                loadingMore = true;
                VideosFragment.this.page = 1;
                // When items are already shown, the refresh spinner is stopped at once and nothing
                // is reloaded here.
                if (videos.size() > 0) {
                    swipeRefresh.setRefreshing(false);
                    emptyText.setVisibility(View.GONE);
                } else {
                    updateLoading(false);
                }
                recyclerView.addOnScrollListener(scrollListener);
            }
        });
    }

    /**
     * Casts the host activity, so this fragment needs a GalleryActivity host; any other host
     * throws ClassCastException.
     */
    public final boolean isGalleryReady() {
        return ((GalleryActivity) getActivity()).hasStoragePermission();
    }

    /**
     * Replaces the adapter with a new one, builds the scan pipeline and subscribes loadTask to it,
     * after disposing any earlier load.
     */
    public void loadVideos() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.clear();
        }
        adapter = new VideoAdapter(getContext(), new VideoAdapter.VideoAdapterListener() {
            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onItemsChanged() {
                // When removals leave the list empty by the isListEmpty rule, a full reload runs
                // so that the empty-list prompt can appear.
                if (VideosFragment.this.isListEmpty()) {
                    loadVideos();
                }
            }
        }, isTrim);

        recyclerView.setAdapter(this.adapter);
        adapter.clear();

        // subscribeOn makes this directory scan run on the IO scheduler. BUFFER queues every item
        // because the emitter ignores downstream demand.
        Flowable<VideoItem> flowable = Flowable.create(new FlowableOnSubscribe<VideoItem>() {
            @Override
            public void subscribe(FlowableEmitter<VideoItem> emitter) throws PackageManager.NameNotFoundException {
                File internalDir = new File(StorageUtils.getInternalDir(getContext()));
                if (internalDir.isDirectory()) {
                    File[] list = internalDir.listFiles();
                    // Orders files by lastModified, descending: a file modified at 200 comes
                    // before one at 100. The sorted step further down reorders the whole stream
                    // anyway, so this only sets the emission order.
                    Arrays.sort(list, new Comparator<File>() {
                        public int compare(File file1, File file2) {
                            return Long.compare(file2.lastModified(), file1.lastModified());
                        }
                    });
                    for (File file : list) {
                        VideoItem video = createVideo(file);
                        if (video != null) {
                            emitter.onNext(video);
                        }
                    }
                }
                //external
                if (SettingsManager.getInstance().useExternalStorage()) {
                    // External items are emitted after all internal ones, and the later sort
                    // merges the two sets by date.
                    File externalVideos = new File(StorageUtils.getExternalDir(getContext(), true));
                    if (externalVideos.isDirectory()) {
                        File[] list = externalVideos.listFiles();
                        Arrays.sort(list, new Comparator<File>() {
                            public int compare(File file1, File file2) {
                                return Long.compare(file2.lastModified(), file1.lastModified());
                            }
                        });
                        for (File file : list) {
                            VideoItem video = createVideo(file);
                            if (video != null) {
                                emitter.onNext(video);
                            }
                        }
                    }
                }

                // Completion is required: sorted() holds every item until the source completes, so
                // without it the adapter would receive nothing.
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .flatMapSingle(new Function<VideoItem, SingleSource<VideoItem>>() {
                    @Override
                    public SingleSource<VideoItem> apply(final VideoItem video) {
                        return Single.create(new SingleOnSubscribe<VideoItem>() {
                            @Override
                            public void subscribe(SingleEmitter<VideoItem> emitter) {
                                try {
                                    // Only items whose path ends in ".mp4" (see createVideo) are
                                    // probed for metadata.
                                    if (video.isVideo()) {
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        String time, height, width;
                                        try {
                                            retriever.setDataSource(getContext(), Uri.fromFile(new File(video.getPath())));
                                            time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                        } finally {
                                            retriever.release();
                                        }

                                        // Duration is a millisecond string. If it is null,
                                        // parseLong throws and the catch below skips both the
                                        // duration and the resolution, but the item is still
                                        // emitted.
                                        video.setDuration(Long.parseLong(time));
                                        if (width != null && height != null) {
                                            // Height comes first: a height of 1920 and a width of
                                            // 1080 give "1920x1080".
                                            video.setResolution(height + "x" + width);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Success is signalled on every path, so a file whose metadata
                                // fails is still listed.
                                emitter.onSuccess(video);
                            }
                        });
                    }
                })
                .sorted(new Comparator<VideoItem>() {
                    @Override
                    public int compare(VideoItem video1, VideoItem video2) {
                        return Long.compare(video2.getCreated(), video1.getCreated());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
        // Stops the previous load so that it cannot keep adding items into the new adapter.
        if (loadTask != null && !loadTask.isDisposed()) {
            loadTask.dispose();
        }
        this.loadTask = new DisposableSubscriber<VideoItem>() {
            @Override
            public void onComplete() {
                // Runs after all items have been added, so the count is final.
                if (adapter.getItemCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.first_recording);
                    emptyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(VideosFragment.this.getContext(), RecordingActivity.class);
                            intent.putExtra(FloatingService.EXTRA_ACTION_TYPE, FloatingService.ACTION_TYPE_RECORD);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            VideosFragment.this.startActivity(intent);
                        }
                    });
                    // The flag is cleared before the callbacks run, so the gallery-empty
                    // notification fires once per time the activity sets it.
                    if (VideosFragment.this.getActivity() != null && ((GalleryActivity) VideosFragment.this.getActivity()).checkEmptyGallery) {
                        ((GalleryActivity) VideosFragment.this.getActivity()).checkEmptyGallery = false;
                        onRecordingPrompted();
                        ((GalleryActivity) VideosFragment.this.getActivity()).onGalleryEmpty();
                    }
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNext(VideoItem video) {
                // observeOn delivers items on the main thread, so the adapter is only changed on
                // the UI thread.
                adapter.addItem(video);
            }

            @Override
            public void onError(Throwable th) {
                th.printStackTrace();
                // Shows a toast only when a storage permission is missing or the error is the
                // NameNotFoundException declared by the scan; any other error is only logged.
                PackageManager pm = getContext().getPackageManager();
                int hasWritePerm = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getContext().getPackageName());
                int hasReadPerm = pm.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getContext().getPackageName());
                if (hasWritePerm != PackageManager.PERMISSION_GRANTED || hasReadPerm != PackageManager.PERMISSION_GRANTED || th instanceof PackageManager.NameNotFoundException) {
                    Toast.makeText(getContext(), R.string.no_permission_msg, Toast.LENGTH_LONG).show();
                }
            }
        };
        flowable.subscribeWith(this.loadTask);
    }

    // Empty files are deleted; directories and empty files yield null.
    public final VideoItem createVideo(File file) {
        // Directories are skipped, and zero-length files are deleted instead of listed.
        if (!file.isDirectory()) {
            long fileSize = file.length();
            if (fileSize != 0) {
                VideoItem video = new VideoItem();
                video.setPath(file.getAbsolutePath());
                video.setName(file.getName());
                // The video flag comes from a case-sensitive ".mp4" suffix on the absolute path.
                video.setVideo(file.getAbsolutePath().endsWith(".mp4"));
                video.setFileSize(fileSize);
                // This value is the key for the pipeline's sorted step.
                video.setCreated(file.lastModified());
                return video;
            } else {
                try {
                    file.delete();
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
            }
        }
        return null;
    }

    public final void updateLoading(boolean showLoading) {

    }

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Values from the latest downward scroll, computed again on each call.
        int firstVisibleItem, visibleItemCount, totalItemCount;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (layoutManager != null) {
                // Only downward scrolls are checked.
                if (dy > 0) {
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    totalItemCount = layoutManager.getItemCount();
                    visibleItemCount = layoutManager.getChildCount();
                    // Counts as near the end when at most 10 items remain below the viewport. For
                    // example, first visible 5, visible count 6 and total 20 give 11 >= 10, which
                    // is true.
                    if (!swipeRefresh.isRefreshing() && (firstVisibleItem + visibleItemCount) >= totalItemCount - 10 && page < maxPage) {
                        page++;
                        if (loadingMore) {
                            updateLoading(true);
                        }
                    }
                }
            }
        }
    };

    // A list holding only a single item of view type 1332 counts as empty.
    public boolean isListEmpty() {
        // A missing adapter counts as empty, so refreshVideos takes its load path before any
        // adapter exists.
        if (this.adapter == null || this.adapter.getItemCount() == 0) {
            return true;
        }

        if (this.adapter.getItemCount() == 1 && this.adapter.getItemViewType(0) == 1332) {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the permission prompt until GalleryActivity reports access. Tapping the prompt
        // asks the activity to request the permission.
        if (!isGalleryReady()) {
            storagePermissionLayout.setVisibility(View.VISIBLE);
        }
        storagePermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isAdded check keeps getActivity non-null before the cast.
                if (isAdded()) {
                    ((GalleryActivity) getActivity()).requestStoragePermission();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, isTrim keeps its default of false.
        if (getArguments() != null) {
            isTrim = getArguments().getBoolean("isTrim");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_videos, container, false);
        return rootView;
    }

    public void refreshVideos() {
        // Returns early when the fragment is detached, because isGalleryReady casts getActivity.
        if (!isAdded()) {
            return;
        }

        if (!isGalleryReady()) {
            storagePermissionLayout.setVisibility(View.VISIBLE);
        } else {
            // Both branches reload. The non-empty branch clears the current adapter first, and
            // only the empty branch hides the permission prompt.
            if (isListEmpty()) {
                storagePermissionLayout.setVisibility(View.GONE);
                loadVideos();
            } else {
                if (adapter != null) {
                    adapter.clear();
                    loadVideos();
                }
            }
        }
    }

    public void onRecordingPrompted() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The isDisposed check makes this a no-op when onDestroyView has already disposed the
            // load.
            if (loadTask != null && !loadTask.isDisposed()) {
                loadTask.dispose();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Disposing here stops onComplete and onError from touching emptyText and the adapter
            // of a view that is being destroyed.
            if (loadTask != null && !loadTask.isDisposed()) {
                loadTask.dispose();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

    }
}

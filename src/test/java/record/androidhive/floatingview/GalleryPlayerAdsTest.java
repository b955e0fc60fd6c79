/*
 * Robolectric checks of the recording gallery, the video player and the banner on three screens.
 * MediaStoreProvider answers the app's media store calls under the "media" authority and matches
 * rows by file path. recording() puts files of set sizes and times into ScreenRecorderVideo.
 * openGallery enters the gallery from the main screen and lays out its list so its rows exist, and
 * restoreTimeZone undoes any zone a test sets.
 */
package record.androidhive.floatingview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import info.androidhive.floatingview.R;

/** The gallery, the player and the banners. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPlayerAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        // Passing null makes the next read of the default zone use the system's zone again, so a
        // zone set by one test does not carry into the next.
        TimeZone.setDefault(null);
    }

    /** The device's media store: one row a video, found by its path; insert adds one. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row holds the id, display name, path and duration in ms, in the column order that
         * query looks up below.
         */
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                // A row matches when its path equals the first selection argument. No other
                // argument is looked at.
                if (row[2].equals(args[0])) {
                    MatrixCursor.RowBuilder builder = cursor.newRow();
                    for (String column : projection) {
                        // Each requested column is found by its position in this list. A column
                        // outside these four gives index -1 and fails.
                        builder.add(row[List.of("_id", "_display_name", "_data", "duration").indexOf(column)]);
                    }
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String path = values.getAsString(MediaStore.Video.Media.DATA);
            // A new row gets the next id, the file name and a duration of 0 ms, which the list
            // shows as 00:00.
            rows.add(new Object[]{rows.size() + 1L, new File(path).getName(), path, 0L});
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File recording(String name, long bytes, long modified) throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "ScreenRecorderVideo");
        folder.mkdirs();
        File file = new File(folder, name);
        // setLength makes a file of exactly that many bytes without writing them, so large sizes
        // cost nothing.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        // The modified time decides the order: the later file is listed first.
        file.setLastModified(modified);
        return file;
    }

    private VideoGalleryActivity openGallery() {
        Robolectric.setupActivity(MainActivity.class).findViewById(R.id.btnGallery).performClick();
        // Uses the intent that the main screen's click started, so the gallery gets its "title"
        // extra.
        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View list = gallery.findViewById(R.id.recycle_my_gallery_video);
        // Rows exist only after measure and layout. 480 by 800 leaves room for both rows of the
        // first test.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return gallery;
    }

    private static String texts(View item) {
        return ((TextView) item.findViewById(R.id.txtVideoName)).getText() + " "
                + ((TextView) item.findViewById(R.id.txtVideoTime)).getText() + " "
                + ((TextView) item.findViewById(R.id.txtVideoSize)).getText();
    }

    @Test
    public void listsRecordingsNewestFirstAndPlaysOne() throws Exception {
        // Registering under "media", the media store's authority, routes the app's media store
        // calls to this provider.
        MediaStoreProvider media = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        // 3,500,000 bytes is about 3.3 MiB and lists as 3 MB. 125,000 ms is 2 min 5 s and lists as
        // 02:05.
        File old = recording("record_1.mp4", 3_500_000, 1_000_000_000_000L);
        media.rows.add(new Object[]{7L, "record_1.mp4", old.getAbsolutePath(), 125_000L});
        // 500 * 1024 bytes lists as 500 KB. This file has no store row before the gallery opens,
        // and its later time puts it first.
        File recent = recording("record_2.mp4", 500 * 1024, 1_100_000_000_000L);
        // Half an hour off UTC: the duration's minutes must not move with the zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));

        VideoGalleryActivity gallery = openGallery();
        assertEquals("My Videos", gallery.getSupportActionBar().getTitle());
        RecyclerView list = gallery.findViewById(R.id.recycle_my_gallery_video);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("record_2.mp4 00:00 500 KB", texts(list.getChildAt(0)));
        assertEquals("record_1.mp4 02:05 3 MB", texts(list.getChildAt(1)));

        list.getChildAt(0).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(recent.getAbsolutePath(), play.getStringExtra("videoUrl"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView view = player.findViewById(R.id.andExoPlayerView);
        ShadowVideoView video = shadowOf(view);
        assertEquals(recent.getAbsolutePath(), video.getVideoPath());
        // After playback is stopped, the player's mp4 button starts the same file again.
        view.stopPlayback();
        player.findViewById(R.id.mp4).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(recent.getAbsolutePath(), video.getVideoPath());
    }

    @Test
    public void emptyFolderShowsAnEmptyList() throws Exception {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        // The folder exists but is empty and the store has no rows, so the list has no items.
        new File(Environment.getExternalStorageDirectory(), "ScreenRecorderVideo").mkdirs();
        RecyclerView list = openGallery().findViewById(R.id.recycle_my_gallery_video);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void eachScreenBuildsWithItsBannerWhicheverWayTheRollGoes() {
        for (Class<? extends Activity> screenClass
                : List.of(SettingActivity.class, VideoGalleryActivity.class, VideoActivity.class)) {
            Intent intent = new Intent(app, screenClass).putExtra("videoUrl", "/sdcard/a.mp4");
            Set<Integer> seen = new HashSet<>();
            // The roll keeps the banner on about half of the screens: 40 builds see both outcomes.
            for (int i = 0; i < 40 && seen.size() < 2; i++) {
                Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
                // Every build puts an AdView as the first child of adMobView; only its visibility
                // depends on the roll.
                View banner = ((ViewGroup) screen.findViewById(R.id.adMobView)).getChildAt(0);
                assertTrue(banner instanceof AdView);
                seen.add(banner.getVisibility());
            }
            assertEquals(Set.of(View.VISIBLE, View.GONE), seen);
        }
    }
}

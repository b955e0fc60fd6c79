/*
 * Lists the videos in the ScreenRecorderVideo folder on external storage, newest first. getAllFile
 * walks the folder and finds or creates each file's media store row. It reads back the row's id,
 * display name, path and duration, and adds a VideoModal with the length and size formatted to
 * listVideos. onCreate then hands that list to a vertical RecyclerView through
 * VideoGalleryAdapter. getAllFile must run before the adapter is built, and all of this work
 * happens on the main thread during onCreate.
 */
package record.androidhive.floatingview;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import info.androidhive.floatingview.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import record.androidhive.floatingview.modal.VideoModal;

public class VideoGalleryActivity extends AppCompatActivity {

    RecyclerView mRecyclerView;
    /**
     * Entries of the folder from the last scan, with no filter, so every file in it is tried
     * against the media store.
     */
    File[] listFile;
    /**
     * Filled only by getAllFile and sorted there in place; the adapter receives this same list.
     */
    List<VideoModal> listVideos = new ArrayList<>();
    VideoGalleryAdapter mRcvAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Intent intent = getIntent();
        String val = intent.getStringExtra("title");
        getSupportActionBar().setTitle(val);

        // load banner ad
        RelativeLayout rl = findViewById(R.id.adMobView);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(MainActivity.BANNER_ID);
        rl.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        Random rand = new Random();
        int n = rand.nextInt(100);
        if (n >= MainActivity.PERCENT_SHOW_BANNER_AD) {
            adView.destroy();
            adView.setVisibility(View.GONE);
        }

        getAllFile();
        mRecyclerView = findViewById(R.id.recycle_my_gallery_video);
        mRcvAdapter = new VideoGalleryAdapter(listVideos,this);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mRcvAdapter);

    }

    private void getAllFile() {
        // When the folder is missing or empty, the list stays empty and the gallery shows no rows.
        String  folderPath = Environment.getExternalStorageDirectory()+"/ScreenRecorderVideo/";
        File directory = new File(folderPath);

        if (directory.isDirectory()){
            // listFiles returns null on an I/O error, which counts here as an empty folder; each
            // call is a fresh scan of the directory.
            if(directory.listFiles()!=null && directory.listFiles().length > 0) {
                listFile = directory.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    Uri uri;
                    // Looks for an existing media store row whose DATA column equals this file's
                    // absolute path.
                    Cursor cursor = getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Media._ID},
                            MediaStore.Video.Media.DATA + "=? ",
                            new String[]{listFile[i].getAbsolutePath()}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));
                        cursor.close();

                        // Builds the row's content URI by appending the id, so id 42 gives the
                        // video base URI followed by /42.
                        uri = Uri.withAppendedPath(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ""
                                        + id);
                    } else {
                        if (cursor != null) cursor.close();
                        // No row yet, so one is inserted carrying only the path; the returned URI
                        // points at the new row.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DATA, listFile[i].getAbsolutePath());
                        uri = getContentResolver().insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    // A file that the media store refuses to index has no row and is left out.
                    if (uri == null) continue;

                    final String[] projection = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA,MediaStore.Video.Media.DURATION };
                    final String selection = MediaStore.Video.Media.DATA + "=?";
                    final String[] selectionArgs = { listFile[i].getAbsolutePath() };
                    // Queries that row, again filtered by path, for the four columns read below;
                    // loadInBackground runs at once on the calling thread here.
                    final CursorLoader cursorLoader = new CursorLoader( this, uri, projection, selection, selectionArgs, null );
                    Cursor cur = cursorLoader.loadInBackground();
                    if (cur != null && cur.moveToFirst()) {
                        final long id = cur.getLong(cur.getColumnIndex(projection[0]));
                        String fileName = cur.getString(cur.getColumnIndex(projection[1]));
                        final String fullPath = cur.getString(cur.getColumnIndex(projection[2]));
                        final long duration = cur.getLong(cur.getColumnIndex(projection[3]));
                        // Duration is in milliseconds and formatted as minutes:seconds, e.g.
                        // 125000 → "02:05". The minutes field wraps at 60, so hours are dropped.
                        // It is read in UTC, so no time zone offset shifts the minutes.
                        Calendar length = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        length.setTimeInMillis(duration);
                        String time = DateFormat.format("mm:ss", length).toString();
                        cur.close();

                        // Size is truncated at each step: 5,500,000 bytes gives 5371 KB, which is
                        // 1024 or more and so shows as "5 MB"; below 1024 KB it stays in KB.
                        long file_size = listFile[i].length()/1024; // this is in kb
                        String sizeText = file_size + " KB";
                        if (file_size >= 1024) sizeText = file_size/1024 + " MB";

                        VideoModal videoModal = new VideoModal(id,fileName,fullPath,time,sizeText);
                        listVideos.add(videoModal);

                    } else if (cur != null) {
                        // A row that cannot be read back is closed and its file is left out of the
                        // list.
                        cur.close();
                    }

                }
                // Each comparison reads both files' modification times from disk again. Equal
                // times compare as 0, and since Collections.sort is stable, such files keep their
                // scan order.
                Collections.sort(listVideos, new Comparator<VideoModal>() {
                    public int compare(VideoModal o1, VideoModal o2) {
                        File f1 = new File(o1.path);
                        File f2 = new File(o2.path);
                        // newest first
                        long diff = f2.lastModified()-f1.lastModified();
                        // A positive diff means o2 is newer, and returning 1 places o2 before o1,
                        // giving newest first; the sign is taken instead of casting the long
                        // difference to int.
                        if (diff > 0) {
                            return 1;
                        } else if (diff == 0) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }

                });
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar acts like Back; returning true marks the event as handled.
        onBackPressed();
        return true;
    }

}

/*
 * Plays a recorded clip with a timed overlay and can export an encoded copy for sharing. Each
 * timer_list entry holds four ';'-separated fields (timer, speed, unit, count), which a
 * main-thread Handler shows one per 500 ms tick while the video plays. The share button shows a
 * blocking dialog, writes an SRT subtitle file built from the same entries, and prepares a
 * fontconfig file and two raw images on external storage. It hands them to the injected video
 * service, whose handler callbacks dismiss the dialog and, on success, scan the output into the
 * media store and open a share chooser.
 */
package com.torledor.misa.core.client.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.IocUtilities;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.fragments.SpeedUnitFragment;
import com.torledor.misa.core.contracts.services.IVideoManipulationHandler;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

public class PlayVideoActivity extends AppCompatActivity{

    /**
     * Set through resolveDependencies in onCreate; used to register result handlers, build
     * subtitle text and start encoding.
     */
    @Inject
    public IVideoManipulationService mVideoManService;
    private String video_path;
    /**
     * Entries look like "a;b;c;d" for timer, speed, unit and count; fewer than four fields makes
     * the split indexing throw.
     */
    private ArrayList<String> timer_list;
    private TextView speed, unit, timer, count;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread and
     * may touch the views.
     */
    private final Handler customHandler = new Handler();
    /**
     * Index of the next entry to show.
     */
    private int currentTimerIndex=0;
    private final Runnable updateTimerThread = new Runnable() {
        public void run() {
            // Shows one entry per call and reposts itself after 500 ms until the list is used up,
            // so n entries last about n × 0.5 s, the same 0.5 s per entry that getSubtitles gives
            // each cue.
            if(currentTimerIndex<timer_list.size()) {
                String data_from_array[] = timer_list.get(currentTimerIndex).split(";");
                timer.setText(data_from_array[0]);
                speed.setText(data_from_array[1]);
                unit.setText(data_from_array[2]);
                count.setText(data_from_array[3]);
                currentTimerIndex++;
                customHandler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Created on each share tap and dismissed from the handler's failed or succeeded callback.
     */
    private ProgressDialog mDialog;
    /**
     * Output path of the latest encode, read later by shareVideo for the media scan.
     */
    private String video_path_encoded;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        // Injection has to happen before any click can reach encodeVideo or before onDestroy, both
        // of which use mVideoManService.
        IocUtilities.activityInjectionService.resolveDependencies(Constants.PlayVideoActivityClass, this);
        SharedPreferences mSettings = getSharedPreferences("TorledorPrefs", 0);
        // Both extras are required; getExtras() returns null for an Intent without extras, which
        // would throw here.
        timer_list = getIntent().getExtras().getStringArrayList("time_array");
        video_path = getIntent().getExtras().getString("video_path");

        speed = (TextView) findViewById(R.id.speed);
        unit = (TextView) findViewById(R.id.speed_unit);
        timer = (TextView) findViewById(R.id.timer);
        count = (TextView) findViewById(R.id.count);

        setUpFonts();

        // The stored int, 0 when unset, is mapped to the label shown until the first overlay entry
        // replaces it.
        String unit_txt = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
        unit.setText(unit_txt);

        TextView player_name = (TextView) findViewById(R.id.name);
        assert player_name != null;
        // Assumes a logged-in Parse user whose selected_player object has its fullname available.
        player_name.setText(ParseUser.getCurrentUser().getParseObject("selected_player").getString("fullname"));

        ImageButton share_holder = (ImageButton) findViewById(R.id.share_holder);
        assert share_holder != null;
        share_holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not cancelable, so it stays until commandFailed or
                // commandSucceeded dismisses it.
                mDialog = new ProgressDialog(PlayVideoActivity.this);
                mDialog.setMessage("Preparing your video. Please wait!");
                mDialog.setCancelable(false);
                mDialog.setInverseBackgroundForced(false);
                mDialog.show();
                encodeVideo(video_path);
            }
        });

        final VideoView videoView = (VideoView) findViewById(R.id.video_view);
        if (videoView != null) {
            videoView.setVideoPath(video_path);
        }

        final ImageView play_button = (ImageView) findViewById(R.id.play_button);
        // The tag records which icon is showing and serves as the play/stop state, keyed by the
        // button's own id.
        play_button.setTag(R.id.play_button, R.drawable.play_video_icon_white);
        play_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((Integer)play_button.getTag(R.id.play_button) == R.drawable.play_video_icon_white){

                    assert videoView != null;
                    // Resetting the path reopens the clip, so a play after stopPlayback starts
                    // over from the beginning.
                    videoView.setVideoPath(video_path);
                    videoView.start();

                    // The overlay restarts from the first entry at every play so it stays in step
                    // with the video; a runnable still posted from the last play is removed first.
                    currentTimerIndex = 0;
                    customHandler.removeCallbacks(updateTimerThread);
                    customHandler.postDelayed(updateTimerThread, 500);

                    play_button.setTag(R.id.play_button, R.drawable.stop_video_icon_white);
                    play_button.setImageDrawable(ContextCompat.getDrawable(PlayVideoActivity.this, R.drawable.stop_video_icon_white));

                }else{
                    assert videoView != null;
                    // Stopping also cancels the pending overlay tick, so the fields freeze on the
                    // last entry shown.
                    videoView.stopPlayback();
                    customHandler.removeCallbacks(updateTimerThread);

                    play_button.setTag(R.id.play_button, R.drawable.play_video_icon_white);
                    play_button.setImageDrawable(ContextCompat.getDrawable(PlayVideoActivity.this, R.drawable.play_video_icon_white));
                }
            }
        });

        assert videoView != null;
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Only the icon and tag are reset; the overlay runnable is not removed here and
                // keeps posting until its entries run out.
                play_button.setTag(R.id.play_button, R.drawable.play_video_icon_white);
                play_button.setImageDrawable(ContextCompat.getDrawable(PlayVideoActivity.this, R.drawable.play_video_icon_white));
            }
        });
    }

    private void shareVideo(){
        // The encoded file is scanned first so the media store yields a content Uri for
        // EXTRA_STREAM; the chooser starts from the scan callback.
        MediaScannerConnection.scanFile(PlayVideoActivity.this,
                new String[] {video_path_encoded}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Torledor");
                        shareIntent.putExtra(Intent.EXTRA_TITLE, "Torledor");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        startActivity(Intent.createChooser(shareIntent, "Share to"));
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops overlay ticks while the activity is not in the foreground.
        customHandler.removeCallbacks(updateTimerThread);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        customHandler.removeCallbacks(updateTimerThread);
        // Unregisters the latest share handler so the service no longer calls back into this
        // destroyed activity.
        mVideoManService.removeHandler(mVideoHandler);
    }

    /**
     * Accumulates every progress string reported by the encodes started here.
     */
    private String log = "";
    /** The handler of the latest share; it is replaced at the next share and removed at destroy. */
    private IVideoManipulationHandler mVideoHandler;
    private void encodeVideo(String mFileName){

        // Both images are copied fresh to the app folder on external storage at each share; a
        // failed copy passes a null path on to processVideoClip.
        String bitmap_name = copyResource("video1.png", R.raw.video11_small);
        String watermark_name = copyResource("video2.png", R.raw.video2);

        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TorledorApp");

        // One timestamp names both the VID_ output and the SRT_ subtitle file, so their names
        // match.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        video_path_encoded = mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";

        // Each share tap replaces the handler of the previous one, so every result is reported once.
        mVideoManService.removeHandler(mVideoHandler);
        mVideoManService.addHandler(mVideoHandler = new IVideoManipulationHandler() {
            @Override
            public void commandFinished() {

            }

            @Override
            public void commandProgress(String progress) {
                log += progress;
            }

            @Override
            public void commandStarted() {

            }

            @Override
            public void commandFailed(String error) {
                // runOnUiThread runs the dialog and toast work on the UI thread, whatever thread
                // reports the failure; an IllegalArgumentException from it is ignored.
                PlayVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDialog.dismiss();
                            Toast.makeText(PlayVideoActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                        }catch(IllegalArgumentException e){}
                    }
                });
            }

            @Override
            public void commandSucceeded(String result) {
                PlayVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDialog.dismiss();
                            // Sharing starts only after a successful encode, once the dialog is
                            // gone.
                            shareVideo();
                        }catch(IllegalArgumentException e){}
                    }
                });
            }

            @Override
            public void libraryNotSupported(String result) {

            }

            @Override
            public void libraryLoadFailed() {

            }
        });

        // FONTCONFIG_FILE must be set in the process environment before processVideoClip starts.
        setFontconfigVariable();
        // Arguments are the input clip, the subtitle file path (null if writing failed), the two
        // copied images and the timestamped output path.
        mVideoManService.processVideoClip(mFileName, getSubtitles(timeStamp), bitmap_name, watermark_name, video_path_encoded);
    }

    private String getSubtitles(String video_name){
        StringBuilder sb = new StringBuilder();

        // Every entry gets a 0.5 s cue and time sums them: 4 entries give times {0.5,0.5,0.5,0.5}
        // and time 2.0, so the single unit and player-name cues span all 2.0 s.
        double time=0;
        double times[] = new double[timer_list.size()];
        String timers[] = new String[timer_list.size()];
        String speeds[] = new String[timer_list.size()];
        String units[] = new String[timer_list.size()];
        String counts[] = new String[timer_list.size()];
        for(int i=0;i<timer_list.size();i++){
            String data_from_array[] = timer_list.get(i).split(";");
            timers[i] = data_from_array[0];
            speeds[i] = data_from_array[1];
            units[i] = data_from_array[2];
            counts[i] = data_from_array[3];
            times[i] = 0.5;
            time+=0.5;
        }
        ParseObject selectedPlayer = ParseUser.getCurrentUser().getParseObject("selected_player");

        // Five cue layers are concatenated in this order: speeds, timers, unit, player name and
        // counts, each with its own three numeric arguments; units[0] requires at least one entry.
        sb.append( mVideoManService.buildSubtitles(speeds, times, 30, 30, 455) );
        sb.append( mVideoManService.buildSubtitles(timers, times, 14, 230, 440) );
        sb.append( mVideoManService.buildSubtitles(new String[]{units[0]}, new double[]{time}, 12, 80, 435) );
        sb.append( mVideoManService.buildSubtitles(new String[]{selectedPlayer.getString("fullname")}, new double[]{time}, 10, 130, 430) );
        sb.append( mVideoManService.buildSubtitles(counts, times, 14, 130, 450) );
        return writeSubtitles(video_name, sb.toString());
    }

    private String writeSubtitles(String name, String content){
        String toReturn;
        try {
            // The SRT file goes to the TorledorApp folder at the external storage root, not the
            // Movies folder used for the output.
            toReturn = getExternalStorageDir().getPath()+File.separator+"SRT_" + name + ".srt";
            File outputFile = new File(toReturn);
            FileOutputStream outputStreamWriter = new FileOutputStream(outputFile);

            PrintWriter out = new PrintWriter(outputStreamWriter);

            out.write(content);
            out.flush();
            out.close();

            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            // A failed write yields null, which is still passed to processVideoClip.
            toReturn = null;
        }
        return toReturn;
    }

    private void setFontconfigVariable(){
        try {
            File fontconfig = new File(getExternalStorageDir(), "fonts.conf");
            // If a fonts.conf is left from an earlier share, the variable is set first; the file
            // is rewritten below and the variable set again either way.
            if (fontconfig.exists()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Os.setenv("FONTCONFIG_FILE", fontconfig.getPath(), true);
                } else {
                    try {
                        // android.system.Os exists only from Lollipop, so older releases reach
                        // setenv through reflection on libcore.io.Libcore.os.
                        Class<?> libcore = Class.forName("libcore.io.Libcore");
                        if (libcore == null) {
                            Log.w("FFMPEG", "Cannot find libcore.os.Libcore;");
                        } else {
                            Field os = Class.forName("libcore.io.Libcore").getField("os");
                            Object thisos = os.get(null);
                            Method setenv = thisos.getClass().getMethod("setenv", String.class, String.class, boolean.class);
                            setenv.invoke(thisos, "FONTCONFIG_FILE", fontconfig.getPath(), true);
                        }
                    } catch (Exception ex) {
                        Log.w("Ray1", Log.getStackTraceString(ex));
                        Log.w("Ray1", ex.getMessage());
                    }
                }
            }

            InputStream is = getResources().openRawResource(R.raw.fonts);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            try (reader) {
                // readLine drops line endings and lines are appended without separators, so the
                // template becomes one line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }

            // The font is copied into the same folder whose path is formatted into the template
            // below.
            copyResource("TitilliumWeb.Regular.ttf", R.raw.titilliumweb_semibold);

            // String.format substitutes the folder path with a trailing slash, such as <storage
            // root>/TorledorApp/, into the template; any other % in it would be read as a format
            // specifier.
            String fontconfig_content = String.format(sb.toString(), getExternalStorageDir().getPath()+"/");
            FileOutputStream outputStreamWriter = new FileOutputStream(fontconfig);

            PrintWriter out = new PrintWriter(outputStreamWriter);

            out.write(fontconfig_content);
            out.flush();
            out.close();

            outputStreamWriter.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Os.setenv("FONTCONFIG_FILE", fontconfig.getPath(), true);
            } else {
                try {
                    Class<?> libcore = Class.forName("libcore.io.Libcore");
                    if (libcore == null) {
                        Log.w("FFMPEG", "Cannot find libcore.os.Libcore;");
                    } else {
                        Field os = Class.forName("libcore.io.Libcore").getField("os");
                        Object thisos = os.get(null);
                        Method setenv = thisos.getClass().getMethod("setenv", String.class, String.class, boolean.class);
                        setenv.invoke(thisos, "FONTCONFIG_FILE", fontconfig.getPath(), true);
                    }
                } catch (Exception ex) {
                    Log.w("Ray1", Log.getStackTraceString(ex));
                    Log.w("Ray1", ex.getMessage());
                }
            }
        }catch(Exception e){
            // Any failure is printed and swallowed, so encodeVideo still goes on to
            // processVideoClip.
            e.printStackTrace();
        }
    }

    private void setUpFonts(){
        Typeface myTypeFace=Typeface.createFromAsset(this.getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        Typeface myTypeFaceSemi=Typeface.createFromAsset(this.getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");

        // count gets the bold face and speed, unit and timer the semi-bold one; the player name
        // keeps its layout font.
        int[] ids_bold = {R.id.count};
        int[] ids_semi_bold = {R.id.speed, R.id.speed_unit, R.id.timer};

        for(int id : ids_bold) {
            TextView tv = (TextView) findViewById(id);
            tv.setTypeface(myTypeFace);
        }

        for(int id : ids_semi_bold) {
            TextView tv = (TextView) findViewById(id);
            tv.setTypeface(myTypeFaceSemi);
        }
    }

    private File getExternalStorageDir(){
        File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(), "TorledorApp");

        // Created on first use; every copied resource, fonts.conf and the SRT file live here.
        if(! mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir;
    }
    /**
     * Overwrites any existing copy. Returns the file path, or null when an IOException occurs; the
     * streams are closed either way.
     */
    private String copyResource(String name, int file_id){
        // Stays null unless the whole copy loop completes.
        String filename = null;
        File tempFile = new File(getExternalStorageDir(), name);
        InputStream is = getResources().openRawResource(file_id);
        if(tempFile.exists()) {
            tempFile.delete();
        }
        try (is; FileOutputStream os = new FileOutputStream(tempFile.getPath())) {
            byte[] data = new byte[1024];
            int bytesRead;
            // Copies up to 1024 bytes per read until read returns 0 or -1; a 2500-byte resource is
            // written in chunks such as 1024, 1024 and 452.
            while ((bytesRead = is.read(data)) > 0) {
                os.write(data, 0, bytesRead);
            }
            filename = tempFile.getPath();
        } catch (IOException e) {
            Log.e("CameraActivity", "Exception in saving file", e);
        }
        return filename;
    }



}

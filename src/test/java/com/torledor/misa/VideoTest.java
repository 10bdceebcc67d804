/*
 * Covers the video path from start to end. In the first test, a recording is made from the measure
 * screen while the radar reports pitches, and the test checks the Measurement rows and clip
 * timeline saved for the selected player. It then opens the detail screen to confirm that the
 * player is started with the same clip path and timeline. The other tests start the player
 * directly through play(). They check that the on-screen overlays follow the timeline entries as
 * time passes, that sharing encodes a new VID_ file and opens a chooser, and that a clip that
 * cannot be encoded closes the progress dialog and shows exactly one toast for each share.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.CameraActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.PlayVideoActivity;
import com.torledor.misa.core.client.fragments.DetailStatisticsFragmnet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoTest extends AppTest {
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        // Each test signs up a new user, so the Measurement query, which is scoped to that user's
        // selected player, sees only rows this test created.
        signUp(newEmail(), "secret");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File moviesFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TorledorApp");
    }

    @Test
    public void recordingFromTheMeasureScreenSavesTheReadingsWithTheClip() throws Exception {
        main = openMain();
        connect(main);
        // Waits until the counter reads 0 before recording starts.
        waitFor(() -> text(main, R.id.textView_count_num).equals("0"));

        click(main.findViewById(R.id.record));
        Activity camera = startNext(main);
        assertTrue(camera instanceof CameraActivity);
        idle(300);
        click(camera.findViewById(R.id.record_button));
        // Pressing record must switch the radar's measuring on; pitches given to it are only
        // reported while measuring is on.
        assertTrue(radar.isMeasuring());
        radar.pitch(60);
        radar.pitch(100);
        // The screen shows 62 mph after the 100 pitch, while the stored speed checked below is
        // 100.
        waitFor(() -> text(camera, R.id.camera_speed).equals("62 mph"));
        // Lets the recording run before it is stopped.
        idle(1000);
        click(camera.findViewById(R.id.record_button));
        assertFalse(radar.isMeasuring());
        assertTrue(camera.isFinishing());
        assertTrue(moviesFolder().isDirectory());

        List<ParseObject> saved = ParseQuery.getQuery("Measurement")
                .whereEqualTo("player", ParseUser.getCurrentUser().getParseObject("selected_player"))
                .include("video").orderByAscending("count").find();
        assertEquals(2, saved.size());
        assertEquals(100, saved.get(1).getInt("speed"));
        assertEquals(2, saved.get(1).getInt("count"));
        // The path is taken from the first reading, but the player opened for the second reading
        // must get the same path, so both readings share one clip.
        String path = saved.get(0).getString("videoLocalPathAndroid");
        assertTrue(path.startsWith(moviesFolder().getPath()));
        List<?> times = saved.get(1).getParseObject("video").getList("time_array");
        assertTrue(times.size() >= 2);
        // Each timeline entry has four ";"-separated fields. As play() shows, these are timer
        // text, speed, unit and count, for example "00:01.0;50;mph;4".
        assertEquals(4, times.get(times.size() - 1).toString().split(";").length);

        DetailStatisticsFragmnet detail = new DetailStatisticsFragmnet();
        Bundle bundle = new Bundle();
        bundle.putString("uuid", saved.get(1).getString("uuid"));
        bundle.putString("date", "Today");
        // These keys and values are the fragment's arguments, copied as they stand.
        bundle.putString("hacky_number", "2");
        detail.setArguments(bundle);
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, detail).commit();
        // The fragment shows the video view after a delay, so this waits until it exists and is
        // visible before clicking it.
        waitFor(() -> main.findViewById(R.id.video) != null && main.findViewById(R.id.video).getVisibility() == View.VISIBLE);

        click(main.findViewById(R.id.video));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(path, play.getStringExtra("video_path"));
        assertEquals(times, play.getStringArrayListExtra("time_array"));
    }

    /** The player screen for the given clip, as the detail screen opens it. */
    private PlayVideoActivity play(String clip, String... times) {
        main = openMain();
        Intent intent = new Intent(main, PlayVideoActivity.class);
        intent.putExtra("video_path", clip);
        intent.putStringArrayListExtra("time_array", new ArrayList<>(Arrays.asList(times)));
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
    }

    @Test
    public void aClipPlaysWithItsOverlaysAndIsSharedEncoded() throws Exception {
        // A short clip with picture and sound stands for what the camera records.
        File clip = new File(moviesFolder(), "clip.mp4");
        // mkdirs must return true, so the folder must not exist when this test begins.
        assertTrue(moviesFolder().mkdirs());
        // Needs ffmpeg on the host. It makes a 2 s clip of 320x240 test pattern at 10 frames per
        // second, with a sine tone, and -shortest cuts it to the shorter of the two inputs.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=2:size=320x240:rate=10", "-f", "lavfi", "-i", "sine=duration=2",
                "-shortest", clip.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        PlayVideoActivity player = play(clip.getPath(), "00:00.5;0;mph;3", "00:01.0;50;mph;4",
                "00:01.5;50;mph;4", "00:02.0;62;mph;5");

        click(player.findViewById(R.id.play_button));
        // 600 ms is past the first entry at 0.5 s but before the 1.0 s entry, so the timer shows
        // "00:00.5".
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("00:00.5", text(player, R.id.timer));
        // This reaches 1100 ms in total, so the second entry, "00:01.0;50;mph;4", is shown: timer
        // 00:01.0, speed 50, count 4.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("00:01.0", text(player, R.id.timer));
        assertEquals("50", text(player, R.id.speed));
        assertEquals("4", text(player, R.id.count));

        click(player.findViewById(R.id.share_holder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog stays open while encoding runs and closes when it ends. Only then does a
        // non-empty VID_ file have to exist beside the source clip.
        waitFor(() -> !dialog.isShowing());
        File[] encoded = moviesFolder().listFiles((dir, name) -> name.startsWith("VID_"));
        assertEquals(1, encoded.length);
        assertTrue(encoded[0].length() > 0);

        // The chooser can be started some time after the dialog closes, so the test waits for it
        // instead of reading it immediately.
        waitFor(() -> Intent.ACTION_CHOOSER.equals(shadowOf(player).peekNextStartedActivity().getAction()));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFailingEncodeClosesTheDialogAndSaysSo() {
        // missing.mp4 is never created, so encoding has to fail.
        PlayVideoActivity player = play(new File(moviesFolder(), "missing.mp4").getPath(), "00:00.5;0;mph;1");

        click(player.findViewById(R.id.share_holder));
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Something went wrong. Please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachShareIsReportedOnce() {
        PlayVideoActivity player = play(new File(moviesFolder(), "missing.mp4").getPath(), "00:00.5;0;mph;1");

        for (int share = 0; share < 2; share++) {
            click(player.findViewById(R.id.share_holder));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog is captured again on each pass, so the second wait is on the
            // second share's dialog and not the first one's.
            waitFor(() -> !dialog.isShowing());
        }
        idle(500);
        // shownToastCount counts every toast shown in this test, so 2 means one failure message
        // per share and no repeat of the first one.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}

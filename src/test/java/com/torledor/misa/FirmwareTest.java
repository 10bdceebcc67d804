/*
 * Puts update rows on the Parse server and checks what the app does after connecting to a radar:
 * offer nothing and send its parameters again, or offer an UpdateFragment and then hand a
 * downloaded file to DfuService or write it to the radar itself. Each row is saved with an ACL for
 * the signed-up user and deleted in the After method, so tests never see each other's rows.
 * Parameter frames, those whose first byte is 2, show when the app sends its settings again, and
 * the update's status text shows its outcome.
 */
package com.torledor.misa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.fragments.UpdateFragment;
import com.torledor.misa.core.service.DfuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import no.nordicsemi.android.dfu.DfuBaseService;

public class FirmwareTest extends AppTest {
    /**
     * Every saved row is gathered here so dropRows deletes it even when the test fails.
     */
    private final List<ParseObject> rows = new ArrayList<>();
    private String email;
    /**
     * Set by a test or by offer; status and startedDfu read it, so they only work after it has
     * been assigned.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        email = newEmail();
        signUp(email, "secret");
    }

    @After
    public void dropRows() throws ParseException {
        ParseObject.deleteAll(rows);
    }

    /** An update row only this user sees, so other tests on the backend keep their own newest rows. */
    private ParseObject row(String table, String version, byte[] file) throws ParseException {
        ParseObject row = new ParseObject(table);
        row.put("version", version);
        // A null file leaves the row with no file, which is enough where no download should
        // happen.
        if (file != null) {
            ParseFile parseFile = new ParseFile("firmware", file);
            parseFile.save();
            row.put("file", parseFile);
        }
        // getCurrentUser must already be the user signed up in logIn, so rows are only made after
        // that.
        row.setACL(new ParseACL(ParseUser.getCurrentUser()));
        row.save();
        rows.add(row);
        return row;
    }

    private static byte[] firmware(int size) {
        byte[] bytes = new byte[size];
        // The size is the seed, so the same size always gives the same bytes, for example
        // firmware(300) gives the same 300 bytes on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private long parameterFrames() {
        // Counts every frame the radar received whose first byte is 2.
        return radar.frames.stream().filter(frame -> frame[0] == 2).count();
    }

    /** Connects and waits for the update offer of the given part. */
    private Fragment offer(boolean nordic) {
        main = openMain();
        connect(main);
        // The offer comes only after the update query returns, so the test waits for the dialog
        // instead of reading it right away.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof UpdateFragment);
        Fragment offer = main.getSupportFragmentManager().findFragmentByTag("dialog");
        // The isUpdateForNordic argument tells which of the two parts the offer is for.
        assertEquals(nordic, offer.getArguments().getBoolean("isUpdateForNordic"));
        return offer;
    }

    private void takeOffer(boolean nordic) {
        click(offer(nordic).getView().findViewById(R.id.connect));
        idle(300);
    }

    private Intent startedDfu() {
        // Each getNextStartedService call removes the intent it returns, so this drains the queue
        // and a DfuService start is found only once.
        for (Intent next; (next = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(DfuService.class.getName())) return next;
        }
        return null;
    }

    private String status() {
        // The status lives in the framework fragment manager, not the support one that holds the
        // offer.
        return ((TextView) main.getFragmentManager().findFragmentByTag("dialog").getView()
                .findViewById(R.id.status_text_2)).getText().toString();
    }

    /** Ends the user's session on the server, as logging out on another device does. */
    private static void endSession() throws Exception {
        // Finds the session by its token with the master key and deletes it, while the SDK keeps
        // the old token, so the app's next query fails.
        String where = URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8");
        rest("DELETE", "classes/_Session/" + rest("GET", "classes/_Session?where=" + where, null)
                .getJSONArray("results").getJSONObject(0).getString("objectId"), null);
    }

    @Test
    public void withBothPartsCurrentTheDefaultParametersAreSentAgain() throws Exception {
        row("NordicUpdate", "1.0.0", null);
        row("FreescaleUpdate", "1.0.0", null);
        main = openMain();
        connect(main);

        // Two parameter frames mean the settings were sent at connection and once more after the
        // update check, and no offer dialog follows.
        waitFor(() -> parameterFrames() == 2);
        idle(500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void withNoFreescaleRowTheDefaultParametersAreSentAgain() throws Exception {
        row("NordicUpdate", "1.0.0", null);
        main = openMain();
        connect(main);

        waitFor(() -> parameterFrames() == 2);
    }

    @Test
    public void aFailedUpdateQuerySendsTheDefaultParametersAgain() throws Exception {
        main = openMain();
        // The session is ended before connecting, so the update query after connecting is the one
        // that fails.
        endSession();
        connect(main);

        waitFor(() -> parameterFrames() == 2);
    }

    @Test
    public void aTesterIsOfferedTheNewerBetaNordic() throws Exception {
        row("NordicUpdate", "1.0.0", null);
        ParseObject beta = row("NordicUpdateBeta", "1.1.0", null);
        // The beta row lists testers as comma-separated emails that include this user's, so the
        // newer beta version is offered.
        beta.put("emails", "first@example.com, " + email);
        beta.save();

        offer(true);
    }

    /** Waits for the DfuService to be started, then broadcasts its completion and waits for "Updated". */
    private Intent dfuCompleted() {
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] dfu = new Intent[1];
        waitFor(() -> (dfu[0] = startedDfu()) != null);
        // Broadcasts the completed progress with the radar's address, as DfuService would at the
        // end of an update.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, radar.getAddress()));
        waitFor(() -> status().equals(main.getString(R.string.nordic_updated)));
        return dfu[0];
    }

    @Test
    public void theNewerNordicGoesToTheDfuServiceAndItsCompletionReconnects() throws Exception {
        byte[] zip = firmware(300);
        row("NordicUpdate", "1.1.0", zip);
        takeOffer(true);

        // Counted before completion, so a later rise shows the app reconnected and sent its
        // parameters.
        long before = parameterFrames();
        Intent started = dfuCompleted();
        assertEquals(radar.getAddress(), started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File written = new File(started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // The download is written to nordic.zip in the app's files directory, and its bytes must
        // match the row's file.
        assertEquals(new File(main.getFilesDir(), "nordic.zip"), written);
        assertArrayEquals(zip, Files.readAllBytes(written.toPath()));
        waitFor(() -> parameterFrames() > before);
        assertEquals(radar.getAddress(), main.getSelectedDevice().getAddress());
    }

    @Test
    public void aNordicUpdateFromMyTorledorShowsUpdatedOnCompletion() throws Exception {
        // Version 1.0.0 brings no offer at connection, so the update is started by hand from My
        // Torledor after the five taps that show the buttons.
        row("NordicUpdate", "1.0.0", firmware(300));
        row("FreescaleUpdate", "1.0.0", null);
        main = openMain();
        connect(main);
        drawer(main, 3);
        click(main.findViewById(R.id.my_torledor));
        for (int tap = 0; tap < 5; tap++) click(main.findViewById(R.id.id_container));

        click(main.findViewById(R.id.nordic_update));
        dfuCompleted();
    }

    /** Offers a newer Freescale of the given size, takes the offer and checks the radar's flash once it shows "updated". */
    private byte[] freescaleWritten(int size) throws ParseException {
        byte[] bin = firmware(size);
        row("NordicUpdate", "1.0.0", null);
        row("FreescaleUpdate", "1.1.0", bin);
        takeOffer(false);

        waitFor(() -> status().equals(main.getString(R.string.radar_updated)));
        // Only the first bin.length bytes of the radar's flash are compared with the file.
        assertArrayEquals(bin, Arrays.copyOf(radar.flash, bin.length));
        return bin;
    }

    @Test
    public void theNewerFreescaleIsWrittenToTheRadarOverBlhost() throws Exception {
        byte[] bin = freescaleWritten(608);
        // The byte just past the image is still 0xFF, so nothing was written beyond the file's
        // length.
        assertEquals((byte) 0xFF, radar.flash[bin.length]);
    }

    @Test
    public void aFreescaleWhoseLastChunkIsHalfFullIsWritten() throws Exception {
        freescaleWritten(80);
    }

    @Test
    public void aDataPacketTheRadarAsksForAgainIsResent() throws Exception {
        // Makes the radar ask for one data packet again, and the flag being cleared afterwards
        // shows that the request happened.
        radar.resend = true;
        freescaleWritten(608);
        assertFalse(radar.resend);
    }

    /** Offers the newer part with a file the server does not have; taking it shows the error message. */
    private void failedDownload(boolean nordic) throws Exception {
        row("NordicUpdate", "1.0.0", null);
        ParseObject row = row(nordic ? "NordicUpdate" : "FreescaleUpdate", "1.1.0", null);
        // The row is saved without a file, then the REST call points it at a file name the server
        // does not have, so the download must fail.
        rest("PUT", "classes/" + row.getClassName() + "/" + row.getObjectId(), "{\"file\":{\"__type\":\"File\",\"name\":\"missing.bin\"}}");
        // Parse retries a failed download with growing delays, up to half a minute in all: shortened here.
        Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
        retryDelay.setAccessible(true);
        retryDelay.invoke(null, 50L);
        try {
            takeOffer(nordic);
            waitFor(() -> status().equals(main.getString(R.string.unsucessfull_disconnect_and_connect)));
        } finally {
            // The default delay is restored in finally, so later tests get normal retries even
            // when this wait times out.
            retryDelay.invoke(null, 1000L);
        }
    }

    @Test
    public void aFailedNordicDownloadShowsTheErrorMessage() throws Exception {
        failedDownload(true);
    }

    @Test
    public void aFailedFreescaleDownloadShowsTheErrorMessage() throws Exception {
        failedDownload(false);
    }

    @Test
    public void cancellingBeforeTheNordicDownloadEndsStartsNoUpdate() throws Exception {
        row("NordicUpdate", "1.1.0", firmware(300));
        // The click is not followed by idling, and executePendingTransactions shows the progress
        // dialog at once, so cancel is pressed before the download ends.
        offer(true).getView().findViewById(R.id.connect).performClick();
        main.getFragmentManager().executePendingTransactions();
        click(main.getFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.cancel));
        idle(1500);
        // No DfuService start may follow, even after the download had time to finish.
        assertNull(startedDfu());
    }

    @Test
    public void aWrongReplyFromTheRadarShowsTheErrorMessage() throws Exception {
        row("NordicUpdate", "1.0.0", null);
        row("FreescaleUpdate", "1.1.0", firmware(128));
        // The radar answers the erase step wrongly, and the app must show the error status.
        radar.wrongReply = "erase";
        takeOffer(false);

        waitFor(() -> status().equals(main.getString(R.string.unsucessfull_disconnect_and_connect)));
        // No frame starting with the bytes 0x5A, 0xA5 reaches the radar after the wrong reply.
        assertFalse(radar.frames.stream().anyMatch(frame -> frame[0] == 0x5A && frame[1] == (byte) 0xA5));
    }
}

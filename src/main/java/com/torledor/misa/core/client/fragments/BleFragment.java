/*
 * Runs firmware updates for a connected device and shows their progress in a dialog. It picks the
 * newest row from a Parse update table, using the beta table when the user is listed as a beta
 * tester, and compares that row's three-part version with the device's. On the nordic path the
 * downloaded zip goes to DfuServiceInitiator and DfuService. On the freescale path the downloaded
 * binary is cut into 19-byte packets and sent through a Kinetis exchange built by BlhostService
 * over the activity's BluetoothLEServiceHelper. That exchange is a state machine spread over two
 * callbacks: returnedKinetisData handles the reply expected by command, and charachteristicWriten
 * starts the step named by charCommand when a write completes.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BlhostService;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.activities.MainActivityInterface;
import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;
import com.torledor.misa.core.service.DfuService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implements BleCallbacks, and each sending step calls registerBleClient(this) first, so the
 * helper's reply and write-completion callbacks come back to this fragment. On a new instance, the
 * freescale path runs two cycles. The first cycle opens the channel, pings, gets properties,
 * erases, resets and closes. The second repeats the opening steps, then writes in two passes,
 * resets and closes.
 */
public class BleFragment extends DialogFragment implements IBluetoothLEServiceHelper.BleCallbacks {
    /**
     * Read from the arguments in onCreate. onCreateView starts an update by itself only when
     * isDialogType is false and there are no version bytes, and isNordicUpdate then picks the
     * nordic path over the freescale path.
     */
    private boolean isNordicUpdate;
    private boolean isDialogType;
    /**
     * Read only by the nordic path: when true it skips reading the device version and installs
     * whatever the server's newest row holds.
     */
    private boolean isForceEnabled;

    private static final String TAG = "BlHost";
    private static final int RESULT_OK = -1;
    private static final String LOG = "BlHost";

    private View mRootView;
    /**
     * Version bytes from the dialog-style newInstance. updateTorledor reads indexes 1 to 3 as the
     * nordic version and checkFreeScaleUpdate reads 4 to 6 as the freescale version, so the array
     * must hold at least seven bytes.
     */
    private byte[] mVersionData;

    private String mDeviceAddress;
    /**
     * Created anew in each onCreateView, so it is null until a view exists; every Kinetis step
     * builds, sends and checks its frames through it.
     */
    private BlhostService blhostService;
    /**
     * Has two roles. While setUpByteArrayForFile runs it is a byte offset into the binary,
     * stepping by 32. Afterwards it is the index in file_to_upload of the next packet pair to
     * send. It starts at 2 because pair 0 and 1 is sent only in the second write pass.
     */
    private int kinetis_upgrade_file_counter = 0;
    /**
     * True during the first write pass, which sends packets 2 onward; set false after that pass's
     * final reply so the second pass sends only packets 0 and 1.
     */
    private boolean is_first_write = true;
    /**
     * True for the first cycle, which resets the device after a correct erase instead of writing;
     * the close-channel step clears it and starts the writing cycle.
     */
    private boolean needs_to_be_deleted = true;
    /**
     * Fetched again from the activity before most steps; sendDataPacketKinetis uses it as
     * writeMemoryKinetisData left it.
     */
    private BluetoothLEServiceHelper bluetoothService;
    /**
     * Names the reply returnedKinetisData is waiting for. It is only ever assigned one of the
     * command constants or 0, so the exact double comparisons there match, and 0 matches no
     * branch.
     */
    private double command;
    private final double command_ping = 1;
    private final double command_kinetis_channel = 1.1;
    private double command_write_memory_second = 4.1;
    private final double command_write_memory_data_final = 6;
    private final double command_reset_kinetis = 7;
    /**
     * Names the step charachteristicWriten starts when the next characteristic write completes; 0
     * means a completed write starts nothing.
     */
    private double charCommand = 0;
    private String ping_command = "5aa6";
    private final double charCommand_flash_erase_region = 3;
    private final double charCommand_write_memory = 4;
    private final double charCommand_write_first_data_packet = 5;
    private final double charCommand_write_second_data_packet = 6;
    /**
     * Two per 32-byte chunk of the binary, so it equals the length of file_to_upload and is the
     * divisor for the progress step added on each ack.
     */
    private int num_of_packets_for_freescale;
    /**
     * Prepared packets in file order, two 19-byte halves per chunk: index 2k is the first half of
     * chunk k and 2k+1 is its second half.
     */
    private byte[][] file_to_upload;
    /**
     * The pair currently being sent: sendDataPacketKinetis writes the first half, and on the next
     * write completion it writes the second half.
     */
    private byte[] dataBytesFirst;
    private byte[] dataBytesSecond;


    private File mFreescaleFile;
    /**
     * Reply buffers sized to the exact length each step waits for, each paired with a fill
     * counter. The method that sends a step's command resets that step's counter, with two
     * exceptions: the reset step resets the close-channel counter, and the first pass's final
     * reply resets the final-write counter.
     */
    private final byte[] ping_data = new byte[10];
    private int ping_counter = 0;
    private final byte[] open_chanel_data = new byte[12];
    private int open_cahnel_counter = 0;
    private final byte[] get_property_data = new byte[20];
    private int get_property_counter = 0;
    private final byte[] erase_region_data = new byte[20];
    private int erase_region_counter = 0;
    private final byte[] write_memory_data = new byte[20];
    private int write_memory_counter = 0;
    private final byte[] write_memory_final_data = new byte[20];
    private int write_memory_final_counter = 0;
    private final byte[] reset_data = new byte[20];
    private int reset_counter = 0;
    private final byte[] close_chanel_data = new byte[2];
    private int close_chanel_counter = 0;
    /**
     * Progress in hundredths of a percent: setFreescaleProgress shows progressValue / 100, so
     * 10000 reads as 100% and 1875 as 18%.
     */
    private int progressValue = 0;
    /** Whether the user is a beta tester, asked off the UI thread and answered on it. */
    private final Observable<Boolean> betaCheck = Observable.fromCallable(new Callable<Boolean>() {
        @Override
        public Boolean call() {
            // userInBetaTesters blocks on a network query, which is why this runs on the io
            // scheduler. fromCallable is cold, so each subscribe runs the query again.
            return userInBetaTesters();
        }
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());

    /**
     * Removes the window title and background so only the layout shows; requestFeature has to come
     * before any content is added to the window. It also keeps the activity's screen on while an
     * update runs.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return dialog;
    }

    /**
     * Each of the four teardown callbacks (cancel, destroy view, detach, dismiss) clears
     * FLAG_KEEP_SCREEN_ON, so the flag set in onCreate and onCreateDialog is removed however the
     * dialog goes away.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Dialog-style instance that carries the device's version bytes. Because dialog is true,
     * onCreateView starts nothing by itself; nordic is never put, so it reads as false.
     */
    public static BleFragment newInstance(byte[] data, String device_address) {
        BleFragment fragment = new BleFragment();
        Bundle args = new Bundle();
        args.putByteArray("version", data);
        args.putBoolean("dialog", true);
        args.putBoolean("force", false);
        args.putString("device_address", device_address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Self-starting instance: with no version bytes and dialog false, onCreateView starts the
     * nordic path when nordic is true and the freescale path otherwise, with force off.
     */
    public static BleFragment newInstance(boolean nordic, String device_address) {
        BleFragment fragment = new BleFragment();
        Bundle args = new Bundle();
        args.putBoolean("nordic", nordic);
        args.putBoolean("dialog", false);
        args.putBoolean("force", false);
        args.putString("device_address", device_address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the two-argument variant, but lets the caller set force, which only the nordic path
     * reads.
     */
    public static BleFragment newInstance(boolean nordic, String device_address, boolean force) {
        BleFragment fragment = new BleFragment();
        Bundle args = new Bundle();
        args.putBoolean("nordic", nordic);
        args.putBoolean("dialog", false);
        args.putBoolean("force", force);
        args.putString("device_address", device_address);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the nordic success state. A NullPointerException, such as one from a null activity
     * after detach, is swallowed, so a late call leaves the screen as it is.
     */
    public void dfuDone() {
        try {
            ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
            status_image.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
            status_image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.yes_green));
            TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
            status_text_2.setText(R.string.nordic_updated);
            TextView cancel = (TextView) mRootView.findViewById(R.id.cancel);
            cancel.setText(R.string.done);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Copies the arguments into fields before onCreateView reads them. Without arguments, every
     * flag stays false and mVersionData stays null, so onCreateView starts the freescale path.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVersionData = getArguments().getByteArray("version");
            mDeviceAddress = getArguments().getString("device_address");
            isNordicUpdate = getArguments().getBoolean("nordic");
            isDialogType = getArguments().getBoolean("dialog");
            isForceEnabled = getArguments().getBoolean("force");
        }
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * blhostService is created before any update starts, because the freescale download callback
     * prepares packets through it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_ble, container, false);
        blhostService = new BlhostService();
        setUpFont();
        // Only self-starting instances begin here; an instance holding version bytes starts
        // nothing in this method.
        if (!isDialogType && mVersionData == null) {
            if (isNordicUpdate) {
                nordicUpdate();
            } else {
                freescaleUpdate();
            }
        }
        TextView cancel = (TextView) mRootView.findViewById(R.id.cancel);
        // Cancel tells the user to reconnect and dismisses. dismissAllowingStateLoss lets the
        // dismissal go through even after the activity has saved its state.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Please disconnect and connect the device.", Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        });
        return mRootView;
    }

    /**
     * Loads two typefaces from the app assets: SemiBold for the second status line, and Bold for
     * the title line and the cancel label.
     */
    private void setUpFont() {
        TextView status_text_1 = (TextView) mRootView.findViewById(R.id.status_text_1);
        TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
        TextView cancel = (TextView) mRootView.findViewById(R.id.cancel);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        status_text_2.setTypeface(typeFace);
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        status_text_1.setTypeface(typeFace);
        cancel.setTypeface(typeFace);
    }

    /**
     * Returns true only when a query finds a NordicUpdateBeta row whose emails field contains the
     * current user's email as a substring; a ParseException reads as false. query.find() blocks,
     * so this must run off the main thread, as betaCheck arranges. Both update paths use this one
     * answer to choose their beta table.
     */
    private boolean userInBetaTesters() {
        boolean result = true;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("NordicUpdateBeta");
        query.orderByDescending("createdAt");
        query.whereContains("emails", ParseUser.getCurrentUser().getEmail());
        query.setLimit(1);
        try {
            List<ParseObject> matches = query.find();
            if (matches.size() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (ParseException e) {
            result = false;
        }
        return result;
    }

    /**
     * Shows the nordic progress state, sets the helper's command to COMMAND_NONE, then
     * asynchronously chooses the table, reads the newest row, and either starts DFU or shows that
     * the firmware is up to date. Without force, a null first entry from getVersions() means the
     * device version is unknown: the user gets a toast, no query runs, and the spinner stays.
     */
    private void nordicUpdate() {
        ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
        status_image.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        TextView status_text_1 = (TextView) mRootView.findViewById(R.id.status_text_1);
        status_text_1.setText(R.string.nordic_update);
        TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
        status_text_2.setText(R.string.update_in_progress);
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        bluetoothService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
        // Used only when force is on. The force check comes first in the version test, so these
        // parts are never parsed in that case.
        String nordic_version = "0.0.1";
        if (!isForceEnabled) {
            nordic_version = ((MainActivityInterface) getActivity()).getVersions()[0];
            if (nordic_version == null) {
                Toast.makeText(getActivity(), "Please disconnect and connect the device.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The parts are parsed inside the comparison, so each part is read only when the
        // comparison reaches it.
        final String[] my_torledor_version = nordic_version.split("\\.");
        betaCheck.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean betaTester) {
                String nordicDatabase = "NordicUpdate";
                if (betaTester) {
                    nordicDatabase = "NordicUpdateBeta";
                }

                ParseQuery<ParseObject> query = ParseQuery.getQuery(nordicDatabase);
                query.orderByDescending("createdAt");
                query.setLimit(10);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> nordicUpdate, ParseException e) {
                        // Only the newest row by createdAt is used, even though up to ten are
                        // fetched. An empty result with no error matches neither branch and leaves
                        // the spinner showing.
                        if (e == null && nordicUpdate.size() > 0) {
                            ParseObject nordicUpdateObject = nordicUpdate.get(0);
                            final String[] server_version;
                            // Catches a failure to read or split the server version and shows the
                            // error state; the parseInt calls below sit outside this try.
                            try {
                                server_version = nordicUpdateObject.getString("version").split("\\.");
                            } catch (Exception e2) {
                                setErrorMessage();
                                return;
                            }

                            int main_version = Integer.parseInt(server_version[0]);
                            int second_version = Integer.parseInt(server_version[1]);
                            int third_version = Integer.parseInt(server_version[2]);
                            // Updates when forced, or when the server version is higher, comparing
                            // major, then minor, then patch as numbers. Example: server 1.4.0
                            // against device 1.3.9 has equal majors and 4 > 3, so it updates;
                            // server 1.3.9 against device 1.4.0, or equal versions, do not.
                            if (isForceEnabled ||
                                    main_version > Integer.parseInt(my_torledor_version[0]) ||
                                    (main_version == Integer.parseInt(my_torledor_version[0]) && second_version > Integer.parseInt(my_torledor_version[1])) ||
                                    (main_version == Integer.parseInt(my_torledor_version[0]) && second_version == Integer.parseInt(my_torledor_version[1]) && third_version > Integer.parseInt(my_torledor_version[2])
                                            )) {
                                Log.i(LOG, "Updating nordic");
                                ParseFile zip = nordicUpdateObject.getParseFile("file");
                                zip.getDataInBackground(new GetDataCallback() {
                                    public void done(byte[] data, ParseException e) {
                                        // The fragment may be detached by the time the download
                                        // ends. The activity is needed both for the files
                                        // directory and to start the service, so a null activity
                                        // ends in the error state.
                                        if (e != null || getActivity() == null) {
                                            setErrorMessage();
                                            return;
                                        }
                                        File nordic = new File(getActivity().getFilesDir(), "nordic.zip");

                                        // A nordic.zip left from an earlier run is deleted first;
                                        // if that fails, the user is asked to retry and nothing is
                                        // flashed.
                                        if (nordic.exists()) {
                                            boolean deleted = nordic.delete();
                                            if (!deleted) {
                                                Toast.makeText(getActivity(), "Something went wrong. Please retry.", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }

                                        try {
                                            // The zip is fully written and closed before its path
                                            // goes to DfuServiceInitiator. An IOException is only
                                            // logged, so the spinner keeps showing.
                                            FileOutputStream fos = new FileOutputStream(nordic.getPath());
                                            fos.write(data);
                                            fos.close();
                                            final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress);
                                            starter.setDeviceName("Torledor");
                                            starter.setKeepBond(false);
                                            starter.setZip(nordic.getPath());
                                            starter.start(getActivity(), DfuService.class);
                                        } catch (IOException e1) {
                                            Log.e(TAG, "Exception in saving nordic file", e1);
                                        }
                                    }
                                });
                            } else {
                                // The device is already at or above the server version, so the
                                // success image and the up-to-date text are shown; a
                                // NullPointerException is swallowed as in dfuDone.
                                try {
                                    ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
                                    status_image.setVisibility(View.VISIBLE);
                                    ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    status_image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.yes_green));
                                    TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
                                    status_text_2.setText(R.string.ble_up_to_date);
                                } catch (NullPointerException e2) {

                                }
                            }
                        } else if (e != null) {
                            setErrorMessage();
                        }
                    }
                });
            }
        });
    }

    /**
     * Mirrors nordicUpdate for the freescale binary, with no force option. The current version is
     * the second entry of getVersions(). A newer server version leads to saving freescale.bin,
     * preparing its packets and starting the Kinetis exchange.
     */
    private void freescaleUpdate() {
        ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
        status_image.setVisibility(View.INVISIBLE);
        ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        TextView status_text_1 = (TextView) mRootView.findViewById(R.id.status_text_1);
        status_text_1.setText(R.string.radar_update);
        TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
        status_text_2.setText(R.string.radar_update_proigress);
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        bluetoothService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
        // A null version means the device versions are not known. The user is asked to reconnect,
        // no query runs, and the spinner stays visible.
        String freescale_version = ((MainActivityInterface) getActivity()).getVersions()[1];
        if (freescale_version == null) {
            Toast.makeText(getActivity(), "Please disconnect and connect the device.", Toast.LENGTH_SHORT).show();
        } else {
            final String[] my_torledor_version = freescale_version.split("\\.");
            betaCheck.subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean betaTester) {
                    String freescaleDatabase = "FreescaleUpdate";
                    if (betaTester) {
                        freescaleDatabase = "FreescaleUpdateBeta";
                    }
                    ParseQuery<ParseObject> query = ParseQuery.getQuery(freescaleDatabase);
                    query.orderByDescending("createdAt");
                    query.setLimit(10);
                    query.findInBackground(new FindCallback<ParseObject>() {
                        public void done(List<ParseObject> freescaleUpdate, ParseException e) {
                            if (e == null && freescaleUpdate.size() > 0) {
                                ParseObject freescaleUpdateObject = freescaleUpdate.get(0);
                                final String[] server_version;
                                try {
                                    server_version = freescaleUpdateObject.getString("version").split("\\.");
                                } catch (Exception e1) {
                                    setErrorMessage();
                                    return;
                                }

                                int main_version = Integer.parseInt(server_version[0]);
                                int second_version = Integer.parseInt(server_version[1]);
                                int third_version = Integer.parseInt(server_version[2]);
                                // Same major, minor, patch order as the nordic path. For example,
                                // device 2.0.5 is updated by server 2.1.0, but not by 2.0.5 or
                                // 1.9.9.
                                if (main_version > Integer.parseInt(my_torledor_version[0]) ||
                                        (main_version == Integer.parseInt(my_torledor_version[0]) && second_version > Integer.parseInt(my_torledor_version[1])) ||
                                        (main_version == Integer.parseInt(my_torledor_version[0]) && second_version == Integer.parseInt(my_torledor_version[1]) && third_version > Integer.parseInt(my_torledor_version[2]))
                                        ) {
                                    Log.i(LOG, "Updating freescale");
                                    ParseFile freescale_bin = freescaleUpdateObject.getParseFile("file");
                                    freescale_bin.getDataInBackground(new GetDataCallback() {
                                        public void done(byte[] data, ParseException e) {
                                            if (e != null || getActivity() == null) {
                                                setErrorMessage();
                                                return;
                                            }
                                            File freescale_file = new File(getActivity().getFilesDir(), "freescale.bin");

                                            if (freescale_file.exists()) {
                                                boolean deleted = freescale_file.delete();
                                                if (!deleted) {
                                                    Toast.makeText(getActivity(), "Something went wrong. Please retry.", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            }

                                            // Order matters: the file is fully written before
                                            // setUpByteArrayForFile reads it back into packets.
                                            // The packets must exist before
                                            // openChanelAndupdateKinetis starts the exchange,
                                            // because the write steps index file_to_upload.
                                            try {
                                                FileOutputStream fos = new FileOutputStream(freescale_file.getPath());
                                                fos.write(data);
                                                fos.close();
                                                // Kept because writeMemoryKinetis opens the file
                                                // again for each write pass.
                                                mFreescaleFile = freescale_file;
                                                setUpByteArrayForFile();
                                                openChanelAndupdateKinetis();
                                            } catch (IOException e1) {
                                                Log.e(TAG, "Exception in saving freescale file", e1);
                                            }
                                        }
                                    });
                                } else {
                                    try {
                                        // All up to date display
                                        Log.i(LOG, "Freescale up to date");
                                        ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
                                        status_image.setVisibility(View.VISIBLE);
                                        ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
                                        progressBar.setVisibility(View.INVISIBLE);
                                        status_image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.yes_green));
                                        TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
                                        status_text_2.setText(R.string.radar_up_to_date);
                                    } catch (NullPointerException e1) {

                                    }
                                }
                            } else if (e != null) {
                                setErrorMessage();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the failure image and asks the user to disconnect and reconnect. It touches views
     * directly, so callbacks that may run off the main thread wrap it in runOnUiThread; a
     * NullPointerException from a detached fragment is swallowed.
     */
    private void setErrorMessage() {
        try {
            ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
            status_image.setVisibility(View.VISIBLE);
            ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
            status_image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_red));
            TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
            status_text_2.setText(R.string.unsucessfull_disconnect_and_connect);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Checks nordic firmware against the non-beta NordicUpdate table using bytes 1 to 3 of
     * mVersionData, and starts DFU when the server is newer. An up-to-date device is only logged;
     * no status view changes.
     */
    private void updateTorledor() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        bluetoothService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
        // Formats each byte with %d, so bytes 1, 2 and 3 give "1.2.3". These strings are only
        // logged; the comparison below uses the raw bytes.
        final String nordic_version = String.format(Locale.ENGLISH, "%d.%d.%d", mVersionData[1], mVersionData[2], mVersionData[3]);
        final String freescale_version = String.format(Locale.ENGLISH, "%d.%d.%d", mVersionData[4], mVersionData[5], mVersionData[6]);
        Log.i(LOG, "Nordic version: " + nordic_version);
        Log.i(LOG, "Freescale version: " + freescale_version);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("NordicUpdate");
        query.orderByDescending("createdAt");
        query.setLimit(10);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> nordicUpdate, ParseException e) {
                if (e != null) {
                    setErrorMessage();
                    return;
                }
                // With no row and no error there is nothing to compare, so it returns without
                // touching the UI.
                if (nordicUpdate.isEmpty()) return;
                ParseObject nordicUpdateObject = nordicUpdate.get(0);
                final String[] server_version = nordicUpdateObject.getString("version").split("\\.");
                int main_version = Integer.parseInt(server_version[0]);
                int second_version = Integer.parseInt(server_version[1]);
                int third_version = Integer.parseInt(server_version[2]);
                // Compares against the raw version bytes. Server 1.2.0 against device bytes 1, 1,
                // 9 updates, because the minors differ and 2 > 1.
                if (main_version > mVersionData[1] ||
                        (main_version == mVersionData[1] && second_version > mVersionData[2]) ||
                        (main_version == mVersionData[1] && second_version == mVersionData[2] && third_version > mVersionData[3])
                        ) {
                    // Update nordic
                    Log.i(LOG, "Updating nordic");
                    ParseFile zip = nordicUpdateObject.getParseFile("file");
                    zip.getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, ParseException e) {
                            if (e != null || getActivity() == null) {
                                setErrorMessage();
                                return;
                            }
                            // Same handling as nordicUpdate: delete any old zip, write the new
                            // one, then start DfuService with its path.
                            File nordic = new File(getActivity().getFilesDir(), "nordic.zip");
                            if (nordic.exists()) {
                                boolean deleted = nordic.delete();
                                if (!deleted) {
                                    Toast.makeText(getActivity(), "Something went wrong. Please retry.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            try {
                                FileOutputStream fos = new FileOutputStream(nordic.getPath());
                                fos.write(data);
                                fos.close();
                                final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                                        .setDeviceName("Torledor")
                                        .setKeepBond(false);
                                starter.setZip(nordic.getPath());
                                starter.start(getActivity(), DfuService.class);
                            } catch (IOException e1) {
                                Log.e(TAG, "Exception in saving nordic file", e1);
                            }
                        }
                    });
                } else {
                    Log.i(LOG, "Nordic up to date");
                }
            }
        });
    }

    /**
     * Entry point for the dialog-style instance. It reads only the newest non-beta FreescaleUpdate
     * row and compares it with version bytes 4 to 6. When the server is newer it downloads, saves
     * and prepares freescale.bin, then starts the Kinetis exchange as freescaleUpdate does. It
     * needs mVersionData from the byte-array newInstance and a created view, because packet
     * preparation uses blhostService.
     */
    public void checkFreeScaleUpdate() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("FreescaleUpdate");
        query.orderByDescending("createdAt");
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> freesacleUpdate, ParseException e) {
                if (e != null) {
                    setErrorMessage();
                    return;
                }
                if (freesacleUpdate.isEmpty()) return;
                ParseObject freescaleUpdateObject = freesacleUpdate.get(0);
                final String[] server_version = freescaleUpdateObject.getString("version").split("\\.");
                int main_version = Integer.parseInt(server_version[0]);
                int second_version = Integer.parseInt(server_version[1]);
                int third_version = Integer.parseInt(server_version[2]);
                // For example, device bytes 3, 0, 7 are updated by server 3.1.0, because the
                // majors match and 1 > 0.
                if (main_version > mVersionData[4] ||
                        (main_version == mVersionData[4] && second_version > mVersionData[5]) ||
                        (main_version == mVersionData[4] && second_version == mVersionData[5] && third_version > mVersionData[6])
                        ) {
                    // Update freescale
                    Log.i(LOG, "Updating freescale");
                    ParseFile freescale_bin = freescaleUpdateObject.getParseFile("file");
                    freescale_bin.getDataInBackground(new GetDataCallback() {
                        public void done(byte[] data, ParseException e) {
                            if (e != null || getActivity() == null) {
                                setErrorMessage();
                                return;
                            }
                            File freescale_file = new File(getActivity().getFilesDir(), "freescale.bin");
                            if (freescale_file.exists()) {
                                boolean deleted = freescale_file.delete();
                                if (!deleted) {
                                    Toast.makeText(getActivity(), "Something went wrong. Please retry.", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                            try {
                                FileOutputStream fos = new FileOutputStream(freescale_file.getPath());
                                fos.write(data);
                                fos.close();
                                mFreescaleFile = freescale_file;
                                setUpByteArrayForFile();
                                openChanelAndupdateKinetis();
                            } catch (IOException e1) {
                                Log.e(TAG, "Exception in saving freescale file", e1);
                            }
                        }
                    });
                } else {
                    Log.i(LOG, "Freescale up to date");
                }
            }
        });
    }

    /**
     * Starts one cycle of the Kinetis exchange. The helper is switched to COMMAND_KINETIS,
     * is_first_write is set so any write phase begins with the first pass, and charCommand is
     * cleared so a pending write completion starts nothing. needs_to_be_deleted is left alone; it
     * decides whether this cycle ends after erase with a reset or goes on to write.
     */
    private void openChanelAndupdateKinetis() {
        // Uses the bluetoothService field as the caller last set it; openKinnetisChannel fetches
        // it again right after.
        bluetoothService.setCommand(BluetoothLEServiceHelper.COMMAND_KINETIS);
        startLoading("Opening Kinetis channel.");
        is_first_write = true;
        command = command_kinetis_channel;
        open_cahnel_counter = 0;
        charCommand = 0;
        openKinnetisChannel();
    }

    /**
     * Starts an exchange at ping instead of opening the channel, with needs_to_be_deleted set, so
     * that cycle erases and then resets.
     */
    private void updateKinetis() {
        startLoading("Please wait. Do not exit or kill the application.");
        is_first_write = true;
        needs_to_be_deleted = true;
        command = command_ping;
        pingKinetis();
    }

    /**
     * Clears the reset buffer so the 20-byte reply fills from index 0. Callers set command to
     * command_reset_kinetis beforehand so the reply lands in the reset branch.
     */
    private void resetKinetis() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            reset_counter = 0;
            Log.i(LOG, "Command: Reset - started");
            bluetoothService.registerBleClient(this);
            blhostService.resetKinetis(bluetoothService);
        }
    }

    /**
     * Like the other sending steps, it fetches the helper again, shows a toast and sends nothing
     * when the helper is null, and registers this fragment before sending so the reply reaches
     * returnedKinetisData.
     */
    private void pingKinetis() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            ping_counter = 0;
            Log.i(LOG, "Command: ping - started");
            bluetoothService.registerBleClient(this);
            blhostService.pingKinetis(bluetoothService);
        }
    }

    /**
     * Sets command and clears the 12-byte buffer itself, so the open-channel reply is expected
     * even when this is called on its own.
     */
    private void openKinnetisChannel() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            command = command_kinetis_channel;
            open_cahnel_counter = 0;
            Log.i(LOG, "Command: open chanel - started");
            bluetoothService.registerBleClient(this);
            blhostService.openKinnetisChannel(bluetoothService);
        }
    }

    /**
     * Only registers this fragment with the helper again; nothing is sent.
     */
    private void confirmReset() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            bluetoothService.registerBleClient(this);
        }
    }

    private void startLoading(String message) {
    }

    @Override
    public void updateClientWithNordicVerisonData(byte[] data) {

    }

    /**
     * Handles one notification from the device. For steps with fixed-length replies, the bytes are
     * appended to that step's buffer and checked only when the count reaches the expected length
     * exactly, since one reply can span several notifications. For example, an open-channel reply
     * arriving as 8 and then 4 bytes is checked at 12. A failed check shows the error state and
     * sends no next step.
     */
    @Override
    public void returnedKinetisData(byte[] data) {
        if (getActivity() == null) return;
        // Open-channel reply, 12 bytes: when correct, move on to ping.
        if (command == command_kinetis_channel) {
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            for (byte value : data) {
                open_chanel_data[open_cahnel_counter] = value;
                open_cahnel_counter++;
            }

            if (open_cahnel_counter == 12) {
                if (blhostService.checkKinetisChanelData(open_chanel_data)) {
                    Log.i(LOG, "Open chanel correct.");
                    open_cahnel_counter = 0;
                    command = command_ping;
                    pingKinetis();
                } else {
                    // Posted with runOnUiThread so the view changes run on the main thread,
                    // whichever thread delivers this callback.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_ping) {
            // Ping reply, 10 bytes: when correct, request the properties. progressValue becomes 1%
            // but is not shown until setFreescaleProgress runs.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            progressValue = 100;
            for (byte value : data) {
                ping_data[ping_counter] = value;
                ping_counter++;
            }

            if (ping_counter == 10) {
                Log.i(LOG, "Ping received: checking if correct.");
                if (blhostService.checkPingData(ping_data)) {
                    Log.i(LOG, "Ping correct.");
                    command = command_get_property;
                    getPropertyKinetis();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_get_property) {
            // Get-property reply, 20 bytes. When correct, the ack goes out with charCommand set to
            // erase, so charachteristicWriten sends the erase command once the ack's write
            // completes, not straight away.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            progressValue = 200;
            for (byte value : data) {
                get_property_data[get_property_counter] = value;
                get_property_counter++;
            }

            if (get_property_counter == 20) {
                Log.i(LOG, "GetProperty received: checking if correct.");
                if (blhostService.checkGetPropertyData(get_property_data)) {
                    Log.i(LOG, "GetProperty correct.");
                    command = command_flash_erase_region;
                    charCommand = charCommand_flash_erase_region;
                    sendAckKinetis();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_flash_erase_region) {
            // Erase reply, 20 bytes; what follows depends on needs_to_be_deleted.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            for (byte value : data) {
                erase_region_data[erase_region_counter] = value;
                erase_region_counter++;
            }

            if (erase_region_counter == 20) {
                Log.i(LOG, "EraseRegion: checking if correct.");
                if (blhostService.checkFlashEraseRegionData(erase_region_data)) {
                    Log.i(LOG, "EraseRegion correct.");
                    progressValue = 500;
                    // First cycle: ack the erase and clear charCommand so the ack's completion
                    // starts nothing. The device is reset one second later on the main thread, and
                    // the timer checks getActivity() again because the fragment may be gone by
                    // then.
                    if (needs_to_be_deleted) {
                        sendAckKinetis();
                        charCommand = 0;

                        Observable.timer(1, TimeUnit.SECONDS)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        // After setUpByteArrayForFile this counter is 2, so the
                                        // guard passes during a normal run.
                                        if (kinetis_upgrade_file_counter <= 32 && getActivity() != null) {
                                            command = command_reset_kinetis;
                                            resetKinetis();
                                        }
                                    }
                                });
                    } else {
                        // Writing cycle: ack the erase, and let that ack's write completion send
                        // the write-memory command for the current pass through
                        // charachteristicWriten.
                        command = command_write_memory;
                        charCommand = charCommand_write_memory;
                        sendAckKinetis();
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }

        } else if (command == command_write_memory) {
            // Write-memory reply, 20 bytes. When correct, the ack goes out with charCommand set to
            // the first data packet, so the ack's completion makes charachteristicWriten call
            // writeMemoryKinetisData for the first pair.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            for (byte value : data) {
                write_memory_data[write_memory_counter] = value;
                write_memory_counter++;
            }

            if (write_memory_counter == 20) {
                Log.i(LOG, "WriteMemory: checking if correct.");
                progressValue = 600;
                if (blhostService.checkWriteMemoryData(write_memory_data)) {
                    Log.i(LOG, "WriteMemory correct.");
                    command = command_write_memory_data;
                    charCommand = charCommand_write_first_data_packet;
                    sendAckKinetis();
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_write_memory_data) {
            // Data-phase reply. Unlike the other steps it is not buffered: each notification on
            // its own is an ack, a resend request, or a failure.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            byte[] ackData = data;
            Log.i(LOG, "WriteMemoryData received: checking if correct.");
            // On an ack, the progress text is refreshed before this pair's share is added, so it
            // shows the earlier value. Each ack adds 15000 / num_of_packets_for_freescale, which
            // is 1875 for 8 packets. command is set back to the data step, and
            // writeMemoryKinetisData switches it to the final step when it sends the last pair.
            if (blhostService.checkAckData(ackData)) {
                Log.i(LOG, "WriteMemory Data correct.");
                command = command_write_memory_data;
                setFreescaleProgress();
                progressValue += (15000 / num_of_packets_for_freescale);
                writeMemoryKinetisData();
            } else if (blhostService.checkResendData(ackData)) {
                Log.e(LOG, "; WriteMemory Resending.");
                kinetis_upgrade_file_counter -= 2;
                command = command_write_memory_data;
                writeMemoryKinetisData();
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setErrorMessage();
                    }
                });
            }
        } else if (command == command_write_memory_data_final) {
            // Final-write reply, 20 bytes, received after the last pair of a pass.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            for (byte value : data) {
                write_memory_final_data[write_memory_final_counter] = value;
                write_memory_final_counter++;
            }

            if (write_memory_final_counter == 20) {
                Log.i(LOG, "WriteMemoryFinalData received: checking if correct.");

                if (blhostService.checkWriteMemoryFinalData(write_memory_final_data)) {
                    progressValue = 10000;
                    setFreescaleProgress();
                    Log.i(LOG, "WriteMemoryFinal correct.");
                    sendAckKinetis();
                    command = command_reset_kinetis;
                    // After the first pass the index has reached file_to_upload.length, which is
                    // past 2, so the second pass is queued. is_first_write becomes false, the
                    // buffer is cleared for that pass's own final reply, and the ack's completion
                    // calls writeMemoryKinetis(false). After the second pass the index is back at
                    // 2, so the device is reset one second later, with command already set to the
                    // reset step above.
                    if (kinetis_upgrade_file_counter > 2) {
                        charCommand = charCommand_write_memory;
                        is_first_write = false;
                        command = command_write_memory;
                        write_memory_final_counter = 0;
                    } else {
                        Observable.timer(1, TimeUnit.SECONDS)
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<Long>() {
                                    @Override
                                    public void call(Long aLong) {
                                        if (kinetis_upgrade_file_counter <= 32 && getActivity() != null) {
                                            resetKinetis();
                                        }
                                    }
                                });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_reset_kinetis) {
            // Reset reply, 20 bytes. When correct, ack it, expect the 2-byte close-channel reply
            // next, and show 100% with the validating text.
            Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
            for (byte value : data) {
                reset_data[reset_counter] = value;
                reset_counter++;
            }

            if (reset_counter == 20) {
                Log.i(LOG, "Reset received: checking if correct.");
                if (blhostService.checkResetData(reset_data)) {
                    Log.i(LOG, "Reset correct.");
                    sendAckKinetis();
                    command = command_close_chanell;
                    close_chanel_counter = 0;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressValue = 10000;
                            setFreescaleProgress();
                            TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
                            status_text_2.setText(R.string.radar_validating);
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        } else if (command == command_close_chanell) {
            // Close-channel reply, 2 bytes. After the first cycle, needs_to_be_deleted is cleared
            // and a second cycle opens the channel again, this time going on from erase into
            // writing. After the writing cycle, the success state shows and the cancel label
            // becomes done. In both cases command and charCommand return to 0, so stray callbacks
            // match no step.
            for (byte value : data) {
                close_chanel_data[close_chanel_counter] = value;
                close_chanel_counter++;
            }

            if (close_chanel_counter == 2) {
                Log.i(LOG, "Received: " + BlhostService.byteArrayToHexString(data));
                if (blhostService.checkCloseChanelData(close_chanel_data)) {
                    Log.i(LOG, "Close channel correct.");
                    if (needs_to_be_deleted) {
                        needs_to_be_deleted = false;
                        command = 0;
                        charCommand = 0;
                        openChanelAndupdateKinetis();
                    } else {
                        command = 0;
                        charCommand = 0;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ImageView status_image = (ImageView) mRootView.findViewById(R.id.status_image);
                                    status_image.setVisibility(View.VISIBLE);
                                    ProgressBar progressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    status_image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.yes_green));
                                    TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
                                    status_text_2.setText(R.string.radar_updated);
                                    TextView cancel = (TextView) mRootView.findViewById(R.id.cancel);
                                    cancel.setText(R.string.done_);
                                } catch (NullPointerException e) {

                                }
                            }
                        });
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setErrorMessage();
                        }
                    });
                }
            }
        }
    }

    /**
     * Posts the text change to the main thread. progressValue is read when the Runnable runs, so
     * any change made before then is what appears; integer division drops the fraction, so 1875
     * shows as 18%.
     */
    private void setFreescaleProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView status_text_2 = (TextView) mRootView.findViewById(R.id.status_text_2);
                status_text_2.setText("Freescale update is in progress.... " + Integer.toString(progressValue / 100) + "%");
            }
        });
    }

    /**
     * Runs when a characteristic write completes, and charCommand chooses the follow-up. The erase
     * and write-memory cases clear charCommand first, so each ack triggers them once. The
     * first-packet case calls writeMemoryKinetisData, which sets charCommand itself, and the
     * second-packet case writes the second half of the current pair.
     */
    @Override
    public void charachteristicWriten() {
        if (getActivity() == null) return;
        if (charCommand == charCommand_flash_erase_region) {
            charCommand = 0;
            flashEraseRegionKinetis();
        } else if (charCommand == charCommand_write_memory) {
            charCommand = 0;
            writeMemoryKinetis(is_first_write);
        } else if (charCommand == charCommand_write_first_data_packet) {
            writeMemoryKinetisData();
        } else if (charCommand == charCommand_write_second_data_packet) {
            sendDataPacketKinetis();
        }
    }

    /**
     * Reads the whole binary and builds file_to_upload. For each 32-byte chunk it builds a frame
     * of the 5aa5 prefix, a length field, a CRC16 and the data, then cuts the frame into two
     * 19-byte packets. Arrays.copyOfRange pads past the end with zeros, so every chunk is 32
     * bytes: a 100-byte file gives four chunks, the last with 28 zero bytes.
     */
    private void setUpByteArrayForFile() {
        FileInputStream inputStream;
        byte[] kinetis_upgrade_file;
        try {
            inputStream = new FileInputStream(mFreescaleFile);
            int size = inputStream.available();
            kinetis_upgrade_file = new byte[size];

            kinetis_upgrade_file_counter = 0;
            BufferedInputStream buf = new BufferedInputStream(inputStream);
            buf.read(kinetis_upgrade_file, 0, kinetis_upgrade_file.length);
            buf.close();

            // Ceiling of length / 32, times two packets per chunk: 100 bytes gives (100 + 31) / 32
            // = 4 chunks, which is 8 packets.
            num_of_packets_for_freescale = (kinetis_upgrade_file.length + 32 - 1) / 32 * 2;

            file_to_upload = new byte[num_of_packets_for_freescale][19];
            byte[] data;

            int i = 0;
            while (kinetis_upgrade_file_counter < kinetis_upgrade_file.length) {
                data = Arrays.copyOfRange(kinetis_upgrade_file, kinetis_upgrade_file_counter, kinetis_upgrade_file_counter + 32);
                // The length field is data.length in hex, formatted by getProperFormat to width 4;
                // data.length is 32 for every chunk.
                String byte_length = blhostService.getProperFormat(Integer.toHexString(data.length), 4);
                String command_data_to_crc = byte_length + BlhostService.byteArrayToHexString(data);

                // The CRC16 covers the prefix, the length field and the data; it is placed between
                // the length field and the data in the frame that is sent.
                String crc16 = blhostService.getProperFormat(Integer.toHexString(blhostService.crc16(BlhostService.hexStringToByteArray("5aa5" + command_data_to_crc))), 4);
                byte[] command_to_send = BlhostService.hexStringToByteArray("5aa5" + byte_length + crc16 + BlhostService.byteArrayToHexString(data));

                // Each 32-byte chunk is split into two 19-byte BLE packets
                dataBytesFirst = Arrays.copyOfRange(command_to_send, 0, 19);
                // copyOfRange returns exactly 19 bytes here, adding zeros if the frame is shorter
                // than 38.
                dataBytesSecond = Arrays.copyOfRange(command_to_send, 19, 38);
                file_to_upload[i] = dataBytesFirst;
                file_to_upload[i + 1] = dataBytesSecond;
                i += 2;
                kinetis_upgrade_file_counter += 32;
            }

            Log.i(TAG, "File preprared.");
            // Set to 2 so the first write pass starts at the second pair; pair 0 and 1 is sent
            // only in the second pass.
            kinetis_upgrade_file_counter = 2;
        } catch (IOException e) {
            // On a read failure the error is only logged, and file_to_upload keeps whatever it
            // held before.
            Log.i(TAG, "ERROR: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Chooses the next packet pair and sends its first half; charCommand is set to the
     * first-packet step so that the next write completion sends the second half. Each send
     * advances the index by 2. With 8 packets, the first pass sends 2-3 and 4-5, then sends 6-7
     * under the final step, since exactly one pair remains. The second pass sends only 0-1, also
     * as final.
     */
    private void writeMemoryKinetisData() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();

        charCommand = charCommand_write_first_data_packet;
        if (!is_first_write) {
            command = command_write_memory_data_final;

            dataBytesFirst = file_to_upload[0];
            dataBytesSecond = file_to_upload[1];
            kinetis_upgrade_file_counter = 2;
            Log.i(TAG, "Sending final first data packet!");
            sendDataPacketKinetis();
        } else if (file_to_upload.length - kinetis_upgrade_file_counter == 2) {
            command = command_write_memory_data_final;
            dataBytesFirst = file_to_upload[kinetis_upgrade_file_counter];
            dataBytesSecond = file_to_upload[kinetis_upgrade_file_counter + 1];
            kinetis_upgrade_file_counter += 2;
            Log.i(TAG, "Sending final data packet!");
            sendDataPacketKinetis();
        } else {
            Log.i(TAG, "Remaining: " + Integer.toString(file_to_upload.length - kinetis_upgrade_file_counter));
            dataBytesFirst = file_to_upload[kinetis_upgrade_file_counter];
            dataBytesSecond = file_to_upload[kinetis_upgrade_file_counter + 1];
            kinetis_upgrade_file_counter += 2;
            sendDataPacketKinetis();
        }
    }

    /**
     * Two-phase sender driven by charCommand. The first call writes dataBytesFirst and moves to
     * the second-packet step. The next call, from charachteristicWriten, writes dataBytesSecond
     * and clears charCommand so that write's completion starts nothing; the device's reply then
     * arrives in returnedKinetisData. It uses the bluetoothService field without fetching it
     * again.
     */
    private void sendDataPacketKinetis() {
        Log.i(TAG, "Command: writeMemory Data.");
        if (charCommand == charCommand_write_first_data_packet) {
            bluetoothService.registerBleClient(this);
            blhostService.writeMemoryDataPacketKinetis(bluetoothService, dataBytesFirst);
            charCommand = charCommand_write_second_data_packet;
        } else if (charCommand == charCommand_write_second_data_packet) {
            charCommand = 0;
            if (dataBytesSecond.length > 0) {
                bluetoothService.registerBleClient(this);
                blhostService.writeMemoryDataPacketKinetis(bluetoothService, dataBytesSecond);
                charCommand = 0;
            }
        }
    }

    /**
     * Sends the write-memory command for one pass. It clears the 20-byte reply buffer and hands
     * BlhostService a new stream over mFreescaleFile, one address string for the first pass and
     * another for the second, and the pass flag. A missing file is only logged.
     */
    private void writeMemoryKinetis(boolean first) {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            write_memory_counter = 0;
            Log.i(LOG, "Command: writeMemory - started.");
            bluetoothService.registerBleClient(this);
            try {
                if (first) {
                    blhostService.writeMemoryKinetis(bluetoothService, new FileInputStream(mFreescaleFile), "20500200", true);
                } else {
                    blhostService.writeMemoryKinetis(bluetoothService, new FileInputStream(mFreescaleFile), "00500200", false);
                }
            } catch (FileNotFoundException e) {
                Log.i(LOG, "ERROR: File not found exception.");
            }
        }
    }

    /**
     * Clears the erase buffer and sends the erase command. It is called from charachteristicWriten
     * after the get-property ack has been written.
     */
    private void flashEraseRegionKinetis() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            erase_region_counter = 0;
            Log.i(LOG, "Command: flashEraseRegion - started.");
            bluetoothService.registerBleClient(this);
            blhostService.flashEraseRegion(bluetoothService);
        }
    }

    /**
     * Sends an ack and changes no buffer or step field, so callers set charCommand next to it to
     * choose what the ack's write completion triggers.
     */
    private void sendAckKinetis() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            Log.i(LOG, "Sending ACK.");
            bluetoothService.registerBleClient(this);
            blhostService.sendAckKinetis(bluetoothService);
        }
    }

    /**
     * Clears the 20-byte property buffer and sends the request; it is called after a correct ping.
     */
    private void getPropertyKinetis() {
        bluetoothService = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothService == null) {
            Toast.makeText(getActivity(), "Device not connected to Torledor", Toast.LENGTH_SHORT).show();
        } else {
            get_property_counter = 0;
            Log.i(LOG, "Command: getProperty - started.");
            bluetoothService.registerBleClient(this);
            blhostService.getProperty(bluetoothService);
        }
    }

    /**
     * Uses getActivity() without a null check, so it needs an attached fragment; confirmReset then
     * registers this fragment with the helper again.
     */
    public void resetKinetisData(byte[] data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
        confirmReset();
    }

    /**
     * Step values for command. They do not collide with 1, 1.1, 6 or 7, the other values assigned
     * to command. Being declared here rather than at the top changes nothing, since instance field
     * initializers run when the fragment is constructed.
     */
    private final double command_get_property = 2;
    private final double command_flash_erase_region = 3;
    private final double command_write_memory = 4;
    private final double command_write_memory_data = 5;
    private final double command_close_chanell = 8;
}

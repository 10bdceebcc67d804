package com.torledor.misa.core.client.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.Helper.IocUtilities;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.fragments.SpeedUnitFragment;
import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Records a clip of today's training (its uuid comes in the extra "training_uuid") while the radar
 * measures. Every 500 ms an entry "timer;speed;unit;count" is kept for the playback overlays, and
 * each reading is saved as a Measurement pointing at the clip and at a Video object holding those
 * entries in "time_array".
 */
public class CameraActivity extends AppCompatActivity implements IBluetoothLEServiceHelper.MeasurementCallbacks {
    @Inject
    public IBluetoothServiceProvider mBluetoothServiceProvider;
    private SharedPreferences mSettings;
    private Camera mCamera;
    private MediaRecorder mRecorder;
    private ParseObject mTraining;
    private ParseObject mVideo;
    private String mVideoPath;
    private final ArrayList<String> mTimeArray = new ArrayList<>();
    private String mSpeed = "0";
    private final Handler mTimerHandler = new Handler();
    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            long millis = (mTimeArray.size() + 1) * 500L;
            String timer = String.format(Locale.ENGLISH, "%02d:%02d.%d", millis / 60000, millis / 1000 % 60, millis / 100 % 10);
            mTimeArray.add(timer + ";" + mSpeed + ";" + unit() + ";" + mTraining.getInt("count"));
            mTimerHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IocUtilities.activityInjectionService.resolveDependencies(Constants.CameraActivityClass, this);
        setContentView(R.layout.activity_camera);
        mSettings = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

        // The training was pinned by the measure screen, so it is found offline too.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Training");
        query.fromLocalDatastore();
        query.whereEqualTo("uuid", getIntent().getStringExtra("training_uuid"));
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject training, ParseException e) {
                mTraining = training;
            }
        });

        mCamera = Camera.open();
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                } catch (IOException e) {
                    Log.e("CameraActivity", "No preview", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);

        final Button record = (Button) findViewById(R.id.record_button);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRecorder != null) {
                    stopRecording();
                    finish();
                } else if (mTraining == null) {
                    Toast.makeText(CameraActivity.this, "Please wait for data to be downloaded from server. Try again.", Toast.LENGTH_SHORT).show();
                } else if (startRecording()) {
                    record.setText("Stop");
                }
            }
        });
    }

    private boolean startRecording() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "TorledorApp");
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        mVideoPath = dir.getPath() + File.separator + "VID_" + timeStamp + ".mp4";

        mRecorder = new MediaRecorder();
        mCamera.unlock();
        mRecorder.setCamera(mCamera);
        mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mRecorder.setOutputFile(mVideoPath);
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraActivity", "Cannot record", e);
            mRecorder.release();
            mRecorder = null;
            mCamera.lock();
            Toast.makeText(this, "Cannot record a video.", Toast.LENGTH_SHORT).show();
            return false;
        }

        mVideo = new ParseObject("Video");
        mVideo.put("time_array", mTimeArray);
        mTimerHandler.postDelayed(mTimer, 500);

        IBluetoothLEServiceHelper helper = mBluetoothServiceProvider.getBluetoothService();
        if (helper == null) {
            Toast.makeText(this, "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
        } else {
            helper.registerMeasurementClient(this);
            helper.startMeasuring();
        }
        return true;
    }

    private void stopRecording() {
        mTimerHandler.removeCallbacks(mTimer);
        IBluetoothLEServiceHelper helper = mBluetoothServiceProvider.getBluetoothService();
        if (helper != null) {
            helper.stopMeasuring();
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e("CameraActivity", "No video recorded", e);
        }
        mRecorder.release();
        mRecorder = null;
        mCamera.lock();

        mVideo.put("time_array", mTimeArray);
        save(mVideo);
    }

    private String unit() {
        return SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
    }

    /** Online the object is saved at once, offline it is pinned and saved later. */
    private void save(ParseObject object) {
        if (HelperFunctions.isNetworkAvailabel(this)) {
            try {
                object.save();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            HelperFunctions.saveParseObject(object, this);
        }
    }

    /** Saves a reading as the measure screen does, with the clip and its video attached. */
    private void saveMeasurement(double speed) {
        ParseObject measurement = new ParseObject("Measurement");
        measurement.put("speed", Integer.parseInt(String.format(Locale.ENGLISH, "%.0f", speed)));
        measurement.put("uuid", UUID.randomUUID().toString());
        measurement.put("createdAtDate", new Date());
        measurement.put("training", mTraining);
        measurement.put("player", ParseUser.getCurrentUser().getParseObject("selected_player"));
        if (!Constants.GeneralApp)
            measurement.put("throwType", mSettings.getInt("throw_type", 2));
        measurement.put("videoLocalPathAndroid", mVideoPath);
        measurement.put("video", mVideo);
        measurement.pinInBackground();

        mTraining.put("count", mTraining.getInt("count") + 1);
        mTraining.put("best", Math.max(mTraining.getInt("best"), measurement.getInt("speed")));
        mTraining.pinInBackground();
        measurement.put("count", mTraining.getInt("count"));
        save(measurement);
    }

    @Override
    public void updateClientWithMeasurementData(final byte[] data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Recording measures in continuous mode: bit 4 ends the event, bit 5 makes it valid.
                boolean isValid = ((data[0] >> 4) & 1) == 1 && ((data[0] >> 5) & 1) == 1;
                if (!isValid || mRecorder == null) {
                    return;
                }
                double speed = ((data[11] & 0xff) * 256 + (data[10] & 0xff)) / 100.0;
                saveMeasurement(speed);
                mSpeed = String.format(Locale.ENGLISH, "%.0f", SpeedUnitFragment.getSpeed(speed, mSettings.getInt("speedUnit", 0)));
                ((TextView) findViewById(R.id.camera_speed)).setText(mSpeed + " " + unit());
            }
        });
    }

    @Override
    public boolean isContinuousMode() {
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mRecorder != null) {
            stopRecording();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCamera.release();
    }
}

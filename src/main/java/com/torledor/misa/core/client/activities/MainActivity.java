/*
 * Hosts a navigation drawer that swaps four content fragments, holds the one BLE link to the
 * device, and builds and saves Parse measurement objects for its fragments through
 * MainActivityInterface. On create, a user without a Parse session is sent to LoginActivity;
 * otherwise permissions are requested, the adapter is checked, and BluetoothLEServiceHelper is
 * bound when a default device address is stored. Connection runs from scan callbacks (deviceFound,
 * deviceSelected) to returnedDescriptorWrite, which saves the address, marks the link connected
 * and, after a one-second timer, starts the firmware check. Version bytes from the device are
 * compared with the newest rows of Parse update tables, which either sends default parameters or
 * opens an UpdateFragment, and a finished DFU reconnects. Most branches read the shared fields
 * mDevice, mBluetoothLeService and torledorDialogOpened, and every dialog is shown under the tag
 * "dialog".
 */
package com.torledor.misa.core.client.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.Helper.IocUtilities;
import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BlhostService;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.fragments.BleFragment;
import com.torledor.misa.core.client.fragments.BuyTorledorFragment;
import com.torledor.misa.core.client.fragments.EnableBluetoothFragment;
import com.torledor.misa.core.client.fragments.MeasurementFragment;
import com.torledor.misa.core.client.fragments.PlayerFragment;
import com.torledor.misa.core.client.fragments.TorledorListFragment;
import com.torledor.misa.core.client.fragments.SettingsFragment;
import com.torledor.misa.core.client.fragments.TrainingListFragment;
import com.torledor.misa.core.client.fragments.UpdateFragment;
import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;
import com.torledor.misa.core.contracts.services.IBluetoothService;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;
import com.torledor.misa.core.service.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MainActivity extends AppCompatActivity implements MainActivityInterface,
        IBluetoothService.BluetoothDeviceFoundHandler,
        IBluetoothLEServiceHelper.VersionCallbacks,
        IBluetoothLEServiceHelper.ParametersCallbacks {

	private final static String TAG = "BlHost";

	private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;
	/**
	 * onActivityResult only reacts to results that carry this request code.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Both permission requests use this code, so the first request and any repeat from the warning
	 * dialog are handled by the same branch of onRequestPermissionsResult.
	 */
	private static final int PERMISSION_ALL = 8;
	/**
	 * The injected fields are filled by resolveDependencies in onCreate and must not be used
	 * before it runs.
	 */
	@Inject
	public IBluetoothService bluetoothService;
	@Inject
	public IBluetoothServiceProvider mBluetoothServiceProvider;
	@Inject
	public IVideoManipulationService mVideoManService;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected, so it stays null until
	 * binding completes.
	 */
	private BluetoothLEServiceHelper mBluetoothLeService;
	/**
	 * Becomes true in returnedDescriptorWrite; set false when the GATT link drops or when the same
	 * device is selected again.
	 */
	private boolean connected = false;
	private boolean mIsContinuos = false;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * The current device; null means no link, and most connect and auto-connect branches are
	 * chosen on this.
	 */
	private BluetoothDevice mDevice;
	private Toolbar mMyToolbar;
	/**
	 * Holds the bluetooth action item, not the whole menu; its icon shows the link state, and it
	 * is null until onCreateOptionsMenu runs.
	 */
	private MenuItem mMenu;
	private String mUsersSpeed = "";
	private BleFragment mBleFragment;
	private String[] mDrawerTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private AlertDialog mAlert;
	private SharedPreferences mSettings;
	private SharedPreferences.Editor mEditor;
	/**
	 * Lets the timer in returnedDescriptorWrite run the firmware check only once until
	 * deviceSelected resets the flag.
	 */
	private boolean hasUpdateStarted = false;
	private UpdateFragment mUpdateFragment;
	/**
	 * Built by newMeasurementObject; the update and save methods dereference it, so one must be
	 * built first.
	 */
	private ParseObject measurementParseObject;
	/**
	 * Set by checkHardwareUpdate when the stored last-check date is not earlier than today.
	 */
	private boolean checkedTodat = false;
	/**
	 * Set when a DFU completes and cleared by the next GATT-connected broadcast.
	 */
	private boolean checkFreeScale = false;
	private ProgressDialog mDialog;
	/**
	 * True while the user has the device list open; it blocks auto-connecting to the default
	 * device in CheckBlueToothState, onServiceConnected and deviceFound.
	 */
	private boolean torledorDialogOpened = false;
	/**
	 * Loaded from the "default_device" preference; an empty string means no device has been saved.
	 */
	private String defaultDeviceAddress = "";
	private EnableBluetoothFragment enableBluetoothFragment;
	private TorledorListFragment torledorListFragment;
	/**
	 * Last level from returnedBatteryLevelData, 0 until a reply arrives.
	 */
	private int battery_level = 0;
	/**
	 * Both versions are "major.minor.patch" strings set by returnedVersionData and stay null until
	 * a valid reply.
	 */
	private String nordic_version;
	private String freescale_version;

	private boolean is_connected_to_internets = false;

	/**
	 * Registered in onCreate and onResume and unregistered in onPause and onDestroy, so DFU events
	 * reach it only while the activity is in the foreground.
	 */
	private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
		@Override
		public void onDfuCompleted(String deviceAddress) {

			// After the firmware is flashed, the device is reconnected by address and mDevice is
			// rebuilt from the adapter, because the DFU run works on the address alone.
			mBluetoothLeService.connect(deviceAddress);
			mDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
			checkFreeScale = true;
			if (mUpdateFragment != null) mUpdateFragment.dfuDOne();
			// My Torledor shows the BleFragment itself, without an UpdateFragment around it.
			Object dialog = getFragmentManager().findFragmentByTag("dialog");
			// instanceof is false for null, so a missing dialog needs no separate check.
			if (dialog instanceof BleFragment) ((BleFragment) dialog).dfuDone();
			super.onDfuCompleted(deviceAddress);
		}

		@Override
		public void onDfuAborted(String deviceAddress) {
			Toast.makeText(MainActivity.this.getApplication(), "DFU aborted", Toast
					.LENGTH_SHORT).show();
			super.onDfuAborted(deviceAddress);
		}
	};

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume.
		DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
		super.onPause();
	}

	@Override
	public String[] getVersions() {
		// Either entry can be null before the first valid version reply.
		return new String[]{nordic_version, freescale_version};
	}

	@Override
	public void newMeasurementObject(String speed, ParseObject training) {
		// Integer.parseInt throws NumberFormatException on a non-numeric speed; the player comes
		// from the current user's selected_player, so a logged-in user is required.
		measurementParseObject = new ParseObject("Measurement");
		measurementParseObject.put("speed", Integer.parseInt(speed));
		measurementParseObject.put("uuid", UUID.randomUUID().toString());
		measurementParseObject.put("createdAtDate", new Date());
		measurementParseObject.put("training", training);
		measurementParseObject.put("player", ParseUser.getCurrentUser().getParseObject
				("selected_player"));
		// The throw type is stored only when Constants.GeneralApp is false, and it falls back to 2
		// when the preference was never set.
		if (!Constants.GeneralApp)
			measurementParseObject.put("throwType", mSettings.getInt("throw_type", 2));
		// Pinning at once keeps a local copy even if the app stops before saveMeasurementObject.
		measurementParseObject.pinInBackground();
	}

	@Override
	public void updateMeasurementObject(String tag, String value) {
		// Each update pins again so the local datastore copy matches the object in memory.
		measurementParseObject.put(tag, value);
		measurementParseObject.pinInBackground();
	}

	@Override
	public void updateMeasurementObject(String tag, double value) {
		measurementParseObject.put(tag, value);
		measurementParseObject.pinInBackground();
	}

	@Override
	public void updateMeasurementObject(String tag, boolean value) {
		measurementParseObject.put(tag, value);
		measurementParseObject.pinInBackground();
	}

	@Override
	public void saveMeasurementObject() {
		// The training's count goes up by one and best keeps the larger value: with best 80 and a
		// measurement speed of 95, best becomes 95 and a count of 4 becomes 5.
		ParseObject training = measurementParseObject.getParseObject("training");
		training.put("count", training.getInt("count") + 1);
		training.put("best", training.getInt("best") > measurementParseObject.getInt("speed") ?
				training.getInt("best") : measurementParseObject.getInt("speed"));
		training.pinInBackground();

		// The count is copied after the increment, so the measurement records its position within
		// the training, 5 in the example above.
		measurementParseObject.put("count", training.getInt("count"));

		// When online, the save blocks the calling thread, and a failed save goes to the helper
		// for later saving, as it does when offline.
		if (isNetworkAvailable()) {
			try {
				measurementParseObject.save();
			} catch (ParseException e) {
				e.printStackTrace();
				// A failed online save falls back to the same helper as the offline path.
				HelperFunctions.saveParseObject(measurementParseObject, this);
			}
		} else {
			HelperFunctions.saveParseObject(measurementParseObject, this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything below, since bluetoothService and the other injected fields are
		// used right after.
		IocUtilities.activityInjectionService.resolveDependencies(Constants.MainActivityClass, this);
		mDevice = null;

		mSettings = getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
		defaultDeviceAddress = mSettings.getString("default_device", "");

		// The drawer layout is inflated through data binding, and the toolbar, drawer and list are
		// then found by id.
		DataBindingUtil.setContentView(this, R.layout.drawer_layout);

		ParseUser currentUser = ParseUser.getCurrentUser();
		// Without a session the activity is not finished here, and none of the Bluetooth, toolbar
		// or drawer setup below runs.
		if (currentUser == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			myRequestPermissions();

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			CheckBlueToothState();
			// Registers this activity so scan results from bluetoothService come back to
			// deviceFound.
			bluetoothService.addDeviceFoundHandler(this);

			DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);

			mMyToolbar = (Toolbar) findViewById(R.id.my_toolbar);
			setSupportActionBar(mMyToolbar);

			setNavigationDrawer();
			// Opens MeasurementFragment as the start screen; selectItem reads mDrawerList and
			// mDrawerTitles, so setNavigationDrawer must run first.
			selectItem(0);

			// Sets the starting value that updateData compares against.
			is_connected_to_internets = HelperFunctions.isNetworkAvailabel(this);
		}
	}

	/**
	 * Acts only when the state changes; the stored flag follows both ways, and going online is
	 * logged.
	 */
	public void updateData(boolean is_connected) {
		if (!(is_connected == is_connected_to_internets)) {
			is_connected_to_internets = is_connected;
			if (is_connected_to_internets) {
				Log.d("SAVING", "Saving all data");
			}
		}
	}

	private void myRequestPermissions() {
		String[] PERMISSIONS = {
				Manifest.permission.BLUETOOTH,
				Manifest.permission.BLUETOOTH_ADMIN,
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION
		};

		// When permissions are missing, the buy dialog is offered from onRequestPermissionsResult
		// instead. Below API 23 hasPermissions is always true, but the SDK check below then stops
		// the dialog.
		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mSettings.getString("default_device", "").equals("")) {
				showBuyTorledorDialog();
			}
		}
	}

	/**
	 * Keeps a local-only record, keyed by the device address, holding LastUpdateDate. Every branch
	 * ends in getHardwareVersions, so versions are read on each call and only the stored date and
	 * checkedTodat differ; the reply comes back in returnedVersionData.
	 */
	private void checkHardwareUpdate() {

		if (mDevice != null) {
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			ParseQuery<ParseObject> query = ParseQuery.getQuery("TorledorHardwareUpdateLocal");
			query.fromLocalDatastore();
			query.getInBackground(mDevice.getAddress(), new
					GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, com.parse.ParseException e) {
							if (e == null) {
								Date date = new Date();
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								int month = cal.get(Calendar.MONTH);
								int day = cal.get(Calendar.DAY_OF_MONTH);
								int year = cal.get(Calendar.YEAR);

								Date last_update = object.getDate("LastUpdateDate");
								if (last_update != null) {
									Calendar update = Calendar.getInstance();
									update.setTime(last_update);
									int update_month = update.get(Calendar.MONTH);
									int update_day = update.get(Calendar.DAY_OF_MONTH);
									int update_year = update.get(Calendar.YEAR);

									// Compares year, then month, then day: a last check in an
									// earlier month of the same year counts as a new day even when
									// its day number is higher.
									if (year > update_year || (year == update_year && month > update_month) ||
											(year == update_year && month == update_month && day > update_day)) {
										object.put("LastUpdateDate", date);
										object.pinInBackground();
										Log.i(TAG, "Check for update. Get Torledor versions.");
										mBluetoothLeService.getHardwareVersions();
									} else {
										Log.i(TAG, "Already checked today.");
										checkedTodat = true;
										mBluetoothLeService.getHardwareVersions();
									}
								} else {
									Log.i(TAG, "Check for update. Get Torledor versions.");
									object.put("LastUpdateDate", date);
									object.pinInBackground();
									mBluetoothLeService.getHardwareVersions();
								}
							} else {
								// The lookup fails when no record exists yet, so one is created
								// with the device address as its objectId for the next lookup. It
								// has no LastUpdateDate, so the next call takes the null-date
								// branch, and versions are requested once the pin finishes,
								// whatever its error.
								ParseObject torledorHardwareUpdateLocal = new ParseObject("TorledorHardwareUpdateLocal");
								torledorHardwareUpdateLocal.setObjectId(mDevice.getAddress());
								torledorHardwareUpdateLocal.pinInBackground(new SaveCallback() {
									@Override
									public void done(com.parse.ParseException e) {
										mBluetoothLeService.getHardwareVersions();
									}
								});
							}
						}
					});
		}
	}

	/**
	 * Has three outcomes: no adapter shows a toast, a disabled adapter shows the enable dialog,
	 * and an enabled one tries the default device unless the device list is open.
	 */
	private void CheckBlueToothState() {

		if (bluetoothAdapter == null) {
			Toast Text = Toast.makeText(this, "Bluetooth NOT supported!", Toast.LENGTH_SHORT);
			Text.show();
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				try {
					// Any exception from show is ignored, so the dialog may simply not appear.
					enableBluetoothFragment = EnableBluetoothFragment.newInstance();
					enableBluetoothFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception ex) {
				}
			} else {
				if (!torledorDialogOpened) {
					connectToDefaultDevice();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After Bluetooth is enabled, the enable dialog is closed and the check runs again, this
		// time reaching connectToDefaultDevice.
		switch (requestCode) {
			case REQUEST_ENABLE_BT:
				if (resultCode == Activity.RESULT_OK) {
					if (enableBluetoothFragment != null) {
						enableBluetoothFragment.dismissAllowingStateLoss();
					}
					CheckBlueToothState();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public BluetoothLEServiceHelper getBluetoothService() {
		return mBluetoothLeService;
	}

	/**
	 * Stores the speed that saveMeasurementDataToDB puts into its row.
	 */
	public void saveSpeed(String speed) {
		mUsersSpeed = speed;
	}

	public void saveMeasurementDataToDB(String type) {
		Calendar c = Calendar.getInstance();
		// Formats the time with a 12-hour clock and an AM/PM marker in the US locale, for example
		// 03-Mar-…-style day, month abbreviation and year.
		SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa", Locale.US);
		String datetime_now = dateformat.format(c.getTime());

		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("speed", mUsersSpeed);
		values.put("date", datetime_now);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		mMenu = menu.findItem(R.id.action_bluetooth);
		// If a device was linked before the menu was inflated, the connected icon is shown at
		// once.
		if (mDevice != null) {
			mMenu.setIcon(R.drawable.connected_torledor);
		}
		return true;
	}

	@Override
	public void searchTorledorDevices() {
		// Starts a scan and then adds the linked device to the list directly, so it appears next
		// to scanned ones.
		bluetoothService.findAndConnect(this);
		if (mDevice != null) {
			torledorListFragment.addDevice(mDevice);
		}
	}

	@Override
	public void onTorledorDeviceDialogDissmiss() {
		bluetoothService.stopScanningLeDevice();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn;
		int itemId = item.getItemId();
		if (itemId == R.id.action_bluetooth) {
			openTorledorDevicesDialog();
			toReturn = true;
		} else {
			toReturn = super.onOptionsItemSelected(item);
		}
		return toReturn;
	}

	/**
	 * Returns true below API 23 or on null inputs, since those levels have no runtime permissions;
	 * otherwise it returns false at the first permission not granted.
	 */
	private static boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public void openTorledorDevicesDialog() {
		// Setting this first sends scan results to the list instead of auto-connecting.
		torledorDialogOpened = true;
		bluetoothService.findAndConnect(this);
		if (bluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth NOT supported!", Toast.LENGTH_LONG).show();
		} else {

			// This is only a warning, and the method goes on even when GPS is off.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGPSEnabled(getApplicationContext())) {
				Toast Text = Toast.makeText(this, "Location needs to be enabled for BLE to work!", Toast.LENGTH_SHORT);
				Text.show();
			}

			if (!bluetoothAdapter.isEnabled()) {
				try {
					enableBluetoothFragment = EnableBluetoothFragment.newInstance();
					enableBluetoothFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception ignore) {
				}
			} else {
				if (mDevice == null) {
					try {
						torledorListFragment = TorledorListFragment.newInstance();
						torledorListFragment.show(getSupportFragmentManager(), "dialog");
					} catch (Exception ignore) {
					}
				} else {
					// With a device linked, the battery is read first, and
					// returnedBatteryLevelData then opens the list.
					getBatteryLevel();
				}
			}
		}
	}

	/**
	 * Only the GPS provider is checked, so network-based location counts as off.
	 */
	private boolean isGPSEnabled(Context mContext) {
		LocationManager lm = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Does nothing while unbound; the level arrives later in returnedBatteryLevelData.
	 */
	private void getBatteryLevel() {
		if (mBluetoothLeService != null) {
			mBluetoothLeService.getBattery();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[],
										   @NonNull int[] grantResults) {
		// Make sure it's our own permissions request
		switch (requestCode) {
			case PERMISSION_ALL: {
				boolean permissionGranted = true;
				// An empty result array, as for a cancelled request, leaves permissionGranted true
				// and is treated as granted.
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						permissionGranted = false;
					}
				}
				if (!permissionGranted) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Warning.");
					builder.setMessage("All Permissions needs to be granted for Torledor app to work. ");
					builder.setPositiveButton(android.R.string.ok, null);
					// The repeat request asks for a smaller set of five and uses the same code, so
					// its result comes back here and can show the warning again.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							String[] PERMISSIONS = {
									Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
									Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.CAMERA,
									Manifest.permission.RECORD_AUDIO
							};

							if (!hasPermissions(MainActivity.this, PERMISSIONS)) {
								ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, PERMISSION_ALL);
							}
						}
					});
					builder.show();
				} else {
					// All granted and no saved device leads to the buy dialog.
					if (mSettings.getString("default_device", "").equals("")) {
						showBuyTorledorDialog();
					}
				}
			}
		}
	}

	private void showBuyTorledorDialog() {
		// The Handler is tied to the calling thread's looper, here the main thread, and shows the
		// dialog after 3000 ms; errors from show are ignored.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					BuyTorledorFragment buyTorledorFragment = BuyTorledorFragment.newInstance();
					buyTorledorFragment.show(getSupportFragmentManager(), "dialog");
				} catch (Exception ex) {
				}
			}
		}, 3000);
	}

	private void startLoading(String message) {
		// Each call replaces mDialog with a new dialog. It is dismissed by the timer in
		// returnedDescriptorWrite, by checkAndUpdateHardware or by returnedParametersData.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage(message);
		mDialog.setInverseBackgroundForced(true);
		mDialog.setCancelable(true);
		try {
			mDialog.show();
		} catch (Exception ignore) { }
	}

	private void setNavigationDrawer(){
		ActionBar ab = getSupportActionBar();
		Drawable home = ContextCompat.getDrawable(this, R.drawable.menu);
		assert ab != null;
		ab.setHomeAsUpIndicator(home);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);

		// Array indices must match the positions handled in selectItem, which also indexes this
		// array.
		mDrawerTitles = getResources().getStringArray(R.array.drawer_options);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Set the adapter for the list view
		mDrawerList.setAdapter(new ArrayAdapter<>(this,
				R.layout.drawer_listview_item, mDrawerTitles));
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new MainActivity.DrawerItemClickListener());

		new ActionBarDrawerToggle(this, mDrawerLayout,
				mMyToolbar,
				R.string.drawer_open,
				R.string.drawer_close);

	}

	/**
	 * Binds only when there is no service, no device and a saved address. The link itself follows
	 * later: onServiceConnected starts a scan, and deviceFound connects when the saved address is
	 * seen.
	 */
	private void connectToDefaultDevice() {
		if (mBluetoothLeService == null && mDevice == null && !defaultDeviceAddress.equals("")) {

			Intent gattServiceIntent = new Intent(this, BluetoothLEServiceHelper.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * The bound helper goes to the shared provider so other components use the same instance. A
	 * failed initialize only shows a toast, and the callbacks are still registered.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLEServiceHelper.LocalBinder) service).getService();
			mBluetoothServiceProvider.setBluetoothService(mBluetoothLeService);

			if (!mBluetoothLeService.initialize()) {
				Toast.makeText(MainActivity.this, "Unable to initialize Bluetooth",
						Toast.LENGTH_SHORT).show();
			}

			mBluetoothLeService.registerVersionClient(MainActivity.this);
			mBluetoothLeService.registerParametersClient(MainActivity.this);

			if (!torledorDialogOpened && !defaultDeviceAddress.equals("")) {
				bluetoothService.findAndConnect(MainActivity.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

			// Clearing both lets connectToDefaultDevice bind again later.
			mDevice = null;
			mBluetoothLeService = null;
		}
	};

	/**
	 * Has three cases: with no service it binds and remembers the address, and the scan started in
	 * onServiceConnected connects it; with a device linked it disconnects and then switches to the
	 * new one, or stays disconnected if the same device was tapped; otherwise it connects
	 * directly.
	 */
	@Override
	public void deviceSelected(BluetoothDevice device) {
		// Assumes the device list is showing, since torledorListFragment is dereferenced at once.
		torledorListFragment.dismiss();
		if (mBluetoothLeService == null) {

			startLoading("Connecting...");

			bluetoothService.stopScanningLeDevice();
			bluetoothService.deviceSelected(device);
			// Only the field changes here; the preference is written once returnedDescriptorWrite
			// confirms the link.
			defaultDeviceAddress = device.getAddress();
			torledorDialogOpened = false;

			Intent gattServiceIntent = new Intent(this, BluetoothLEServiceHelper.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		} else {
			if (mDevice != null) {
				mBluetoothLeService.disconnect();
				if (!mDevice.getAddress().equals(device.getAddress())) {

					startLoading("Connecting...");

					mBluetoothLeService.connect(device.getAddress());
					hasUpdateStarted = false;
					bluetoothService.stopScanningLeDevice();
					mDevice = device;
				} else {
					mDevice = null;
					hasUpdateStarted = false;
					connected = false;
				}
			} else {

				startLoading("Connecting...");

				mBluetoothLeService.connect(device.getAddress());
				bluetoothService.stopScanningLeDevice();
				mDevice = device;
			}
		}
	}

	@Override
	public void deviceFound(final BluetoothDevice device) {
		// Auto-connects only when nothing is linked, the list is closed, and the scanned address
		// equals the saved one; the connect needs the bound service.
		if (mDevice == null && !torledorDialogOpened && !defaultDeviceAddress.equals("") && device.getAddress().equals(defaultDeviceAddress)) {
			if (mBluetoothLeService != null) {
				mBluetoothLeService.connect(defaultDeviceAddress);
				BluetoothDevice temp_device = bluetoothAdapter.getRemoteDevice(defaultDeviceAddress);
				if (temp_device != null) {
					mDevice = device;

					// The icon change is posted to the UI thread, since this callback is not
					// assumed to run on it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mMenu != null) {
								mMenu.setIcon(R.drawable.connected_torledor);
							}

						}
					});

					bluetoothService.stopScanningLeDevice();
				}
			}
		} else {
			// Every other result, including scans while a device is linked, goes to the list if it
			// exists.
			if (torledorListFragment != null) {
				torledorListFragment.addDevice(device);
			}
		}
	}

	@Override
	public void deviceNotFound() {

	}

	public boolean getIsContinuousMode() {
		return true;
	}

	@Override
	public BluetoothDevice getSelectedDevice() {
		return mDevice;
	}

	/**
	 * Runs once the link's descriptor write is confirmed. mDevice must be set by then, since its
	 * address is saved below.
	 */
	@Override
	public void returnedDescriptorWrite() {

		mBluetoothLeService.sendDefaultParameters(mSettings);

		// The timer is observed on the main thread, so dismissing the dialog and the Parse work
		// start on the UI thread; after one second the first run closes the progress dialog and,
		// if online, checks for updates.
		Observable.timer(1, TimeUnit.SECONDS).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Long>() {
					@Override
					public void call(Long aLong) {
						if (!hasUpdateStarted) {
							hasUpdateStarted = true;
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
							}

							if (HelperFunctions.isNetworkAvailabel(MainActivity.this)) {
								checkHardwareUpdate();
							}
						}
					}
				});

		mEditor.putString("default_device", mDevice.getAddress());
		// commit writes synchronously, so the saved address is on disk before connected is set.
		mEditor.commit();

		connected = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMenu != null) {
					mMenu.setIcon(R.drawable.connected_torledor);
				}
			}
		});
	}

	@Override
	public void returnedVersionData(byte[] data) {

		// Expects 7 bytes: a leading 3, then three bytes per version. For {3,1,2,5,0,9,4} this
		// gives nordic_version "1.2.5" and freescale_version "0.9.4"; bytes are signed, so a value
		// above 127 prints negative.
		if (data[0] == 3 && data.length == 7) {
			mBluetoothLeService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
			nordic_version = String.format(Locale.ENGLISH, "%d.%d.%d", data[1], data[2], data[3]);
			freescale_version = String.format(Locale.ENGLISH, "%d.%d.%d", data[4], data[5], data[6]);

			// Raw bytes are passed so the server versions are compared numerically, not as
			// strings.
			checkAndUpdateHardware(data);

		} else {
			Log.i(TAG, "ERROR: retreaving versions.");
		}
	}

	@Override
	public int getBattery_level() {
		return battery_level;
	}

	@Override
	public void returnedBatteryLevelData(int level) {
		// Each battery reply also opens a new device list.
		battery_level = level;
		try {
			torledorListFragment = TorledorListFragment.newInstance();
			torledorListFragment.show(getSupportFragmentManager(), "dialog");
		} catch (Exception ignore) {
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Offline, the progress dialog closes and default parameters are sent. Online, the beta or
	 * normal tables are chosen, and only when the first version is up to date is the second one
	 * checked; each path ends in default parameters or an UpdateFragment.
	 */
	private void checkAndUpdateHardware(final byte[] data) {
		Log.i(TAG, "Nordic version: " + nordic_version);
		Log.i(TAG, "Freescale version: " + freescale_version);

		if (!isNetworkAvailable()) {
			if (mDialog != null)
				mDialog.dismiss();
			mBluetoothLeService.sendDefaultParameters(mSettings);
		} else {

			String nordicDatabase = "NordicUpdate";
			String freescaleDatabase = "FreescaleUpdate";
			// userInBetaTesters runs a blocking find on the current thread before the queries
			// below start.
			if (userInBetaTesters(data)) {
				nordicDatabase = "NordicUpdateBeta";
				freescaleDatabase = "FreescaleUpdateBeta";
			}
			final String freescaleFinalDatabase = freescaleDatabase;
			// Check Nordic updates
			ParseQuery<ParseObject> query = ParseQuery.getQuery(nordicDatabase);
			query.orderByDescending("createdAt");
			query.setLimit(1);
			query.findInBackground(new
					FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> nordicUpdate, com.parse.ParseException e) {
							// The query is limited to one row ordered by newest createdAt, so only
							// the latest published version is compared. A failed query counts as
							// no update.
							if (e == null && nordicUpdate.size() > 0) {
								String[] server_version;
								ParseObject object = nordicUpdate.get(0);

								try {
									// A missing version makes getString return null, so split
									// throws and the callback returns without sending parameters;
									// the string needs at least three dot-separated integer parts.
									server_version = object.getString("version").split("\\.");
								} catch (Exception ex) {
									return;
								}

								int main_version = Integer.parseInt(server_version[0]);
								int second_version = Integer.parseInt(server_version[1]);
								int third_version = Integer.parseInt(server_version[2]);

								// Compares major, then minor, then patch: a server "1.3.0" against
								// device bytes 1,2,9 has a higher minor and opens the update
								// dialog, while an equal version goes on to the second check.
								if (!((main_version > data[1]) || (main_version == data[1] && second_version > data[2])
										|| (main_version == data[1] && second_version == data[2] && third_version > data[3]))) {


									// Check Freescale updates
									ParseQuery<ParseObject> query = ParseQuery.getQuery(freescaleFinalDatabase);
									query.orderByDescending("createdAt");
									query.setLimit(1);
									query.findInBackground(new
											FindCallback<ParseObject>() {
												@Override
												public void done(List<ParseObject> freesacleUpdate, com.parse.ParseException e) {
													// A failed query or an empty table counts as no update.
													if (e != null || freesacleUpdate.isEmpty()) {
														mBluetoothLeService.sendDefaultParameters(mSettings);
														return;
													}
													String[] server_version;
													ParseObject object = freesacleUpdate.get(0);

													try {
														server_version = object.getString("version").split("\\.");
													} catch (Exception ex) {
														return;
													}

													int main_version = Integer.parseInt(server_version[0]);
													int second_version = Integer.parseInt(server_version[1]);
													int third_version = Integer.parseInt(server_version[2]);

													// Same comparison against data[4] to data[6].
													if (!((main_version > data[4]) || (main_version == data[4] && second_version > data[5])
															|| (main_version == data[4] && second_version == data[5] && third_version > data[6]))) {

														// device doesn't need updates!!!
														mBluetoothLeService.sendDefaultParameters(mSettings);
													} else {
														// open dialog
														if (mDialog != null)
															mDialog.dismiss();
														try {
															mUpdateFragment = UpdateFragment.newInstance(false, mDevice.getAddress());
															mUpdateFragment.show(getSupportFragmentManager(), "dialog");
														} catch (Exception ignore) {
														}
													}
												}
											}
									);
								} else {
									// open dialog
									if (mDialog != null)
										mDialog.dismiss();
									try {
										mUpdateFragment = UpdateFragment.newInstance(true, mDevice.getAddress());
										// Only this path marks the dialog cancelable explicitly;
										// the other keeps the fragment default.
										mUpdateFragment.setCancelable(true);
										mUpdateFragment.show(getSupportFragmentManager(), "dialog");
									} catch (Exception ignore) {
									}
								}
							} else {

								// device doesn't need updates!!!
								mBluetoothLeService.sendDefaultParameters(mSettings);
							}
						}
					});
		}
	}

	/**
	 * A synchronous Parse query; whereContains matches when the emails string holds the user's
	 * email as a substring, and any ParseException counts as not a beta tester.
	 */
	private boolean userInBetaTesters(byte[] data) {
		boolean result;

		ParseQuery<ParseObject> query = ParseQuery.getQuery("NordicUpdateBeta");
		query.orderByDescending("createdAt");
		query.whereContains("emails", ParseUser.getCurrentUser().getEmail());
		query.setLimit(1);

		try {
			List<ParseObject> betaRows = query.find();

			if (betaRows.size() > 0) {
				result = true;
			} else {
				result = false;
			}

		} catch (com.parse.ParseException e) {
			result = false;
		}

		return result;
	}

	@Override
	public void returnedParametersData(byte[] data) {
		// The two bytes from hex "6BB0" acknowledge written parameters; either way the pending
		// command is reset to COMMAND_NONE so later commands are not blocked.
		if (Arrays.equals(data, BlhostService.hexStringToByteArray("6BB0"))) {
			mBluetoothLeService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
			Log.i(TAG, "Parameters written.");
		} else {
			mBluetoothLeService.setCommand(BluetoothLEServiceHelper.COMMAND_NONE);
			Log.i(TAG, "ERROR: retreaving versions.");
		}

		// The progress dialog is closed on the UI thread, since this callback may come from
		// another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null)
					mDialog.dismiss();
			}
		});
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions 1 to 3 map to their fragments, and any other position, 0 included, shows
	 * MeasurementFragment. Content uses the framework FragmentManager, while dialogs use the
	 * support one, so stopMeasurement must search the framework manager.
	 */
	private void selectItem(int position) {
		Fragment fragment;
		String fragment_tag;
		if (position == 1) {
			fragment = new TrainingListFragment();
			fragment_tag = "TrainingListFragment";
		} else if (position == 2) {
			fragment = new PlayerFragment();
			fragment_tag = "PlayerFragment";
		} else if (position == 3) {
			fragment = new SettingsFragment();
			fragment_tag = "SettingsFragment";
		} else {
			fragment = new MeasurementFragment();
			fragment_tag = "MeasurementFragment";
		}

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment, fragment_tag).commit();

		mDrawerList.setItemChecked(position, true);
		// position must be within the titles array, or the array index throws.
		setTitle(mDrawerTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Left empty, so no title is shown; setNavigationDrawer also hides the action bar title.
	 */
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper's link before the unbinding below.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.close();
		}

		// An IllegalArgumentException from a receiver or service that is not registered is
		// swallowed, and it skips the calls after it in this block.
		try {
			DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
		} catch (final IllegalArgumentException ignore) {

		}

		mServiceConnection = null;
	}

	private void updateConnectionState(final String resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	/**
	 * A GATT disconnect stops a running measurement, clears mDevice and connected, and resets the
	 * icon; the service stays bound for later connects.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				if (checkFreeScale) {
					checkFreeScale = false;
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				stopMeasurement();

				Toast.makeText(MainActivity.this, "Device disconnected.", Toast.LENGTH_SHORT).show();
				mDevice = null;
				connected = false;
				if (mMenu != null) {
					mMenu.setIcon(R.drawable.not_connected_torledor);
				}

			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				if (mDevice != null) {
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
			}

			// Checked apart from the GATT chain above, so connectivity changes go to updateData.
			if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				int status = NetworkUtil.getConnectivityStatus(context);
				// 0 means no network connection
				if (status == 0) {
					Log.d("NETWORK", "NOT CONNECTED");
					updateData(false);

				} else {
					Log.d("NETWORK", "CONNECTED");
					updateData(true);

				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		return intentFilter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume; onDestroy unregisters it.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
	}

	private void stopMeasurement() {
		// Looks up the tag given in selectItem; nothing happens when another fragment is showing.
		MeasurementFragment vFrag = (MeasurementFragment) getFragmentManager().findFragmentByTag("MeasurementFragment");
		if (vFrag != null) {
			vFrag.stopMeasurementByEvent();
		}
	}
}

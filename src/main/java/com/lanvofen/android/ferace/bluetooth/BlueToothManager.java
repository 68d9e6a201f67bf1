/*
 * Process-wide singleton that binds to BluetoothLeService and forwards pairing, connection,
 * data-writing and eSIM profile calls to it. Until the bound service arrives, most calls run
 * init() to start binding and return without acting, while the eSIM calls do nothing. Bonding and
 * IMEI connecting start a scan plus a 20 s timeout on a main-looper handler, and a found device
 * cancels that timeout. On timeout, bonding is abandoned with state -1, while connecting stops the
 * scan and retries after 1 s via checkConnected. A bonded device's IMEI and address are stored
 * through SPUtils under "ble_imei" and "ble_address".
 */
package com.lanvofen.android.ferace.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanvofen.commcenter.utils.SPUtils;
import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.model.ProfileInfo;

import java.util.List;

public class BlueToothManager {

    private static final String TAG = "BlueToothManager";

    /**
     * Holds the first Context passed to getInstance. Contexts passed later are ignored.
     */
    private static BlueToothManager instance;

    private BluetoothLeService mBluetoothLeService;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private String mDeviceAddres;
    /**
     * This mirrors the result of BluetoothLeService.initialize(). Once true, init() stops
     * retrying.
     */
    private boolean initialized = false;
    /**
     * This is ORed with each bind result, so a later failed bind cannot clear a binding that is
     * still held.
     */
    private boolean mBound = false;

    private final int SCAN_TIMEOUT_TIME = 20 * 1000;
    private final int MSG_SCAN_TIMEOUT = 0;
    private final int MSG_SCAN = 1;
    /**
     * This runs on the main looper. MSG_SCAN_TIMEOUT fires 20 000 ms after a scan starts unless a
     * found device removes it first.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_TIMEOUT:
                    Log.i(TAG, "handleMessage: ");
                    // State 6 is the bonding scan set by bondDevice. State -1 plus the broadcast
                    // tells listeners bonding failed.
                    if (getState() == 6) {
                        Log.i(TAG, "handleMessage: STATE_SCAN_BLE");
                        mBluetoothLeService.stopScanLeDevice();
                        mBluetoothLeService.setConnectionState(-1);
                        mContext.sendBroadcast(new Intent("ferace_action_ble_bond_state_changed"));
                    } else if (getState() == 4) {
                        Log.i(TAG, "handleMessage: STATE_CONNECTING");
                        mBluetoothLeService.stopScanLeDevice();
                        mHandler.sendEmptyMessageDelayed(MSG_SCAN, 1000);
                    }
                    break;
                case MSG_SCAN:
                    checkConnected();
                    break;
            }
        }
    };

    private BlueToothManager(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static synchronized BlueToothManager getInstance(Context mContext) {
        if (instance == null) {
            instance = new BlueToothManager(mContext);
        }
        return instance;
    }

    public void init() {
        // With no service yet, this starts a BIND_AUTO_CREATE bind, and onServiceConnected
        // finishes setup. With a service whose initialize() failed, it retries initialize(). Once
        // initialized, it does nothing.
        if (mBluetoothLeService == null) {
            Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
            mBound = mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE) || mBound;
        } else if (mBluetoothLeService != null && !initialized) {
            if (initialized) {
                mBluetoothLeService.connectBle();
            } else {
                initialized = mBluetoothLeService.initialize();
            }
        }
    }

    /**
     * The checks run in order: a stored address, an enabled adapter, a bound service, and a state
     * other than 5 (connected). Only when all pass does it connect to the stored address.
     */
    public void checkConnected() {
        Log.i(TAG, "checkConnected: ");
        String mDeviceAddress = SPUtils.getStringValue(mContext, "ble_address");
        if (TextUtils.isEmpty(mDeviceAddress)) {
            Log.i(TAG, "checkConnected: imei is null");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "checkConnected: ble is close");
            return;
        }

        if (mBluetoothLeService == null) {
            Log.i(TAG, "checkConnected: bleService is null");
            return;
        }

        if (getState() == 5) {
            Log.i(TAG, "checkConnected: ble is connected");
            return;
        }
        connectByAddress(mDeviceAddress);
    }

    // Code to manage Service lifecycle.
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast requires the service to run in this process. Connecting starts
            // right away, but only if initialize() succeeds.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            initialized = mBluetoothLeService.initialize();
            if (initialized) {
                mBluetoothLeService.connectBle();
            } else {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
        }
    };

    /**
     * Unbinds while a binding is held, even before the service connects. The initialized flag
     * keeps its value.
     */
    public void onDestory() {
        if (mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
        }
        mBluetoothLeService = null;
    }

    public void bondDevice(final String imei) {
        Log.i(TAG, "bondDevice: ");
        if (mBluetoothLeService == null) {
            Log.e(TAG, "bondDevice Unable to initialize");
            init();
            return;
        }

        // State 6 is announced before the scan starts. The handler uses it to tell a bonding
        // timeout from a connecting timeout.
        mBluetoothLeService.setConnectionState(6);
        mContext.sendBroadcast(new Intent("ferace_action_ble_bond_state_changed"));

        mBluetoothLeService.scanLeDevice(imei, new BlueToothScanListener() {
            @Override
            public void onBluetoothScanResult(BluetoothDevice device) {
                if (device == null) {
                    Log.i(TAG, "onBluetoothScanResult: device == null");
                    return;
                }
                // A found device cancels the pending timeout, so the handler will not reset the
                // state afterwards.
                mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                mDeviceAddres = device.getAddress();
                Log.i(TAG, "通过IMEI扫描到的  mac:" + mDeviceAddres);
                Log.i(TAG, "BOND_BONDED");

                // Only non-empty values are stored, so an empty IMEI or address never overwrites a
                // previously saved one.
                if (!TextUtils.isEmpty(imei)) {
                    SPUtils.setStringValue(mContext, "ble_imei", imei);
                }
                if (!TextUtils.isEmpty(mDeviceAddres)) {
                    SPUtils.setStringValue(mContext, "ble_address", mDeviceAddres);
                }
                // State 2 is broadcast before the GATT connect is requested.
                mBluetoothLeService.setConnectionState(2);
                mContext.sendBroadcast(new Intent("ferace_action_ble_bond_state_changed"));
                mBluetoothLeService.connect(mDeviceAddres);
            }
        });

        // The old message is removed first, so only one timeout is ever pending even if scans are
        // restarted.
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_TIMEOUT_TIME);
    }

    public void unbondDevice() {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "unbondDevice Unable to initialize");
            init();
            return;
        }

        // The IMEI comes from storage, not from any scan in progress. The scan is stopped before
        // unbonding.
        String imei = SPUtils.getStringValue(mContext, "ble_imei");
        mBluetoothLeService.stopScanLeDevice();
        mBluetoothLeService.unBondDevice(imei);
    }

    public void connectByImei(final String imei) {
        Log.i(TAG, "connectByImei: " + imei);
        // Unlike the methods that fall back to init(), this one returns silently when the service
        // is missing or the IMEI is empty.
        if (mBluetoothLeService == null || TextUtils.isEmpty(imei)) {
            return;
        }

        // State 4 makes a timeout schedule a retry instead of abandoning the attempt.
        mBluetoothLeService.setConnectionState(4);
        mContext.sendBroadcast(new Intent("com.ferace.bluetooth.le.ACTION_GATT_CONNECTING"));

        mBluetoothLeService.scanLeDevice(imei, new BlueToothScanListener() {
            @Override
            public void onBluetoothScanResult(BluetoothDevice device) {
                if (device != null) {
                    mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    String mac = device.getAddress();
                    Log.i(TAG, "通过IMEI扫描到的  mac:" + mac);
                    device.getBondState();
                    Log.i(TAG, "BOND_BONDED");
                    mBluetoothLeService.connect(mac);
                }
            }
        });
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, SCAN_TIMEOUT_TIME);
    }

    public void connectByAddress(String macAddress) {
        if (mBluetoothLeService == null || TextUtils.isEmpty(macAddress)) {
            return;
        }
        mBluetoothLeService.connect(macAddress);
    }

    public void disconnect() {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "disconnect Unable to initialize");
            init();
            return;
        }
        mBluetoothLeService.disconnect();
    }

    public void writeLostData(byte[] value) {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "writeLostData Unable to initialize");
            init();
            return;
        }
        mBluetoothLeService.writeLostData(value);
    }

    /**
     * These eSIM calls are forwarded only while the service is bound. Otherwise the callback is
     * never invoked.
     */
    public void downloadProfile(ActiveType activeType, Bundle params,
                                final AsyncCallback<String> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.downloadProfile(activeType, params, callback);
        }
    }

    public void getEid(final AsyncCallback<String> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.getEid(callback);
        }
    }

    public void getProfilesInfo(AsyncCallback<List<ProfileInfo>> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.getProfilesInfo(callback);
        }
    }

    public void enableProfile(String iccid, final AsyncCallback<Void> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.enableProfile(iccid, callback);
        }
    }

    public void disableFrofile(String iccid, final AsyncCallback<Void> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disableFrofile(iccid, callback);
        }
    }

    public void deleteProfile(String iccid, final AsyncCallback<Void> callback) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.deleteProfile(iccid, callback);
        }
    }

    public void resetEsim() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.resetEsim();
        }
    }

    public void sendEsimProgress(int flag, int progress) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.sendEsimProgress(flag, progress);
        }
    }

    public void sendCallCommand(String value) {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "sendCallCommand Unable to initialize");
            init();
            return;
        }
        mBluetoothLeService.sendCallCommand(value);
    }

    /**
     * This has a side effect: with no service but a stored IMEI, it starts binding and reports 3.
     * With no IMEI stored, it reports 0. Once bound, it returns the service's own state.
     */
    public int getState() {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "mBluetoothLeService is null");
            String mDeviceIMEI = SPUtils.getStringValue(mContext, "ble_imei");
            if (!TextUtils.isEmpty(mDeviceIMEI)) {
                init();
                return 3;
            }
            return 0;
        }
        return mBluetoothLeService.getConnectionState();
    }

    public void setState(int state) {
        if (mBluetoothLeService == null) {
            Log.e(TAG, "setState Unable to initialize");
            init();
            return;
        }
        mBluetoothLeService.setConnectionState(state);
    }

    /**
     * The live device address is used only in state 5, and only if it is non-empty. Otherwise this
     * returns the address from the last bonding scan, which is null until a scan has found a
     * device.
     */
    public String getBleDeviceAddress() {
        String address = mDeviceAddres;
        if (getState() == 5 && mBluetoothLeService != null) {
            address = mBluetoothLeService.getBluetoothDeviceAddress();
            if (TextUtils.isEmpty(address)) {
                address = mDeviceAddres;
            }
        }
        return address;
    }

    public boolean isInitialized() {
        return initialized;
    }
}

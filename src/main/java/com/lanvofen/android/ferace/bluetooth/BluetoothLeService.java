/*
 * Runs the phone side of the watch link. connect bonds when needed, then opens GATT; the
 * connection callback discovers services, and writing the 2902 descriptor moves the state to 5.
 * send frames each message, cuts it into 20-byte pieces, and queues them; writeNext writes one
 * piece at a time, driven by write confirmations. Notified pieces collect in mRx until a whole
 * message is there, and onMessage then dispatches it by type. syncWrite blocks until an eSIM reply
 * reaches its queue. The gatt and state are guarded by the service's monitor, the send queue and
 * the receive buffer by their own locks.
 */
package com.lanvofen.android.ferace.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.bravonor.lpa.ActiveType;
import com.bravonor.lpa.AsyncCallback;
import com.bravonor.lpa.DataTransmitter;
import com.bravonor.lpa.LpaInterface;
import com.bravonor.lpa.model.ProfileInfo;
import com.hoinnet.android.cmcc.wear.R;
import com.lanvofen.android.ferace.utils.AudioPlayer;
import com.lanvofen.android.ferace.utils.Constant;
import com.lanvofen.commcenter.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The GATT client that links the phone with the watch, bound in-process by BlueToothManager. It is
 * also the DataTransmitter the eSIM (LPA) code sends its SecureChannel frames through.
 *
 * The watch protocol:
 * - The watch advertises manufacturer-specific data under company id 0xFFFF that holds its IMEI as
 *   ASCII digits; a scan for an IMEI matches on exactly that.
 * - One GATT service 0000ff00-...: the phone writes (with response) to characteristic ff01, the
 *   watch notifies on ff02 once the phone has set ff02's client configuration descriptor 2902.
 * - Each message is [type][length, 2 bytes big-endian][payload], cut into pieces of at most 20
 *   bytes (the default ATT MTU less 3). The phone writes one piece per write and sends the next when
 *   the write is confirmed; the receiver joins pieces until the length is reached.
 * - Phone to watch: 0x10 a notification (NotificationBean JSON, UTF-8); 0x11 a call (the caller's
 *   name or number while it rings, "cmd_phone_hangup_device" when the call is answered or ends);
 *   0x20 an eSIM frame, which the watch answers with a 0x20 message; 0x21 eSIM progress
 *   [flag (0 download, 1 delete)][percent]; 0x22 reset the eSIM (no payload).
 * - Watch to phone: 0x01 find the phone [0x0A start / 0x0B stop]; 0x02 smart shot [0x0C]
 *   (Constant.FIND_PHONE_* / SMART_SHOT_*); 0x03 call control, "HungUp" or "Answer" in UTF-8;
 *   0x20 the eSIM reply.
 *
 * Connection states: 0 unbound, 1 bonding, 2 bound and not connected, 4 connecting, 5 connected,
 * 6 bond scan running, -1 bond scan timed out (the last two are set by BlueToothManager).
 */
public class BluetoothLeService extends Service implements DataTransmitter {

    private static final String TAG = "BluetoothLeService";

    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int MANUFACTURER_ID = 0xFFFF;
    public static final int PIECE_SIZE = 20;

    public static final byte TYPE_CALL_CONTROL = 0x03;
    public static final byte TYPE_NOTIFICATION = 0x10;
    public static final byte TYPE_CALL = 0x11;
    public static final byte TYPE_ESIM = 0x20;
    public static final byte TYPE_ESIM_PROGRESS = 0x21;
    public static final byte TYPE_ESIM_RESET = 0x22;

    public static final String ACTION_GATT_CONNECTED = "com.ferace.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.ferace.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING = "com.ferace.bluetooth.le.ACTION_GATT_CONNECTING";
    public static final String ACTION_DATA_AVAILABLE = "com.ferace.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.ferace.bluetooth.le.EXTRA_DATA";
    /**
     * This private action is broadcast whenever bonding or unbonding changes mConnectionState. It
     * is separate from the system bond action that mBondReceiver listens for.
     */
    private static final String ACTION_BOND_STATE_CHANGED = "ferace_action_ble_bond_state_changed";
    /** CameraActivity.ACTION_START_CAMERA: the open camera screen takes a shot. */
    private static final String ACTION_START_CAMERA = "com.lanvofen.ACTION_START_CAMERA";

    /**
     * A fixed id, so the stop branch of findPhone cancels the notification that the start branch
     * posted.
     */
    private static final int FIND_PHONE_NOTIFY_ID = 7;
    /**
     * How long syncWrite waits for the watch's 0x20 answer before throwing.
     */
    private static final long ESIM_REPLY_TIMEOUT_S = 10;

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    private String mBluetoothDeviceAddress;
    /**
     * volatile because send and getConnectionState read it without the service's monitor while
     * GATT callbacks and binder callers change it.
     */
    private volatile int mConnectionState;
    /**
     * The running scan's callback, or null when no scan runs. Results that reach any other
     * callback are ignored.
     */
    private ScanCallback mScanCallback;

    /**
     * Pieces waiting to be written, guarded by the list's own monitor. mWriting is true while a
     * piece is in flight, so send starts writeNext only when the queue is idle.
     */
    private final LinkedList<byte[]> mTxQueue = new LinkedList<>();
    private boolean mWriting;
    /**
     * Collects the pieces of the message being received until it reaches its declared length;
     * guarded by its own monitor.
     */
    private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();
    /**
     * Holds the payload of each 0x20 message from the watch until syncWrite takes it.
     */
    private final BlockingQueue<byte[]> mEsimReplies = new LinkedBlockingQueue<>();
    /**
     * Serialises syncWrite, so only one eSIM frame waits for an answer at a time.
     */
    private final Object mEsimLock = new Object();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // With a stored IMEI the service starts at state 2 (bound, not connected), otherwise at 0.
        mConnectionState = unconnectedState();
        registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // The LPA reaches the eUICC inside the watch only through this link.
        LpaInterface.getInstance().init(getApplication(), this);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBondReceiver);
        stopScanLeDevice();
        // Stops the link and throws away any queued pieces and any half-received message.
        closeGatt();
        super.onDestroy();
    }

    public boolean initialize() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter != null;
    }

    /** Reconnects to the watch bonded before, whose address a bond scan stored. */
    public void connectBle() {
        String address = SPUtils.getStringValue(this, "ble_address");
        // Does nothing without a stored address or when Bluetooth is off.
        if (!TextUtils.isEmpty(address) && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            connect(address);
        }
    }

    public void scanLeDevice(String imei, final BlueToothScanListener listener) {
        // Only one scan runs at a time; starting a new one stops the old.
        stopScanLeDevice();
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null || TextUtils.isEmpty(imei)) {
            Log.w(TAG, "scanLeDevice: no scanner or no imei");
            return;
        }
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A stopped scan can still deliver a late result. The identity check drops it, and
                // it also lets only the first match of this scan be reported.
                if (mScanCallback != this) {
                    return;
                }
                // The scan stops at the first matching device, before the listener receives it.
                stopScanLeDevice();
                listener.onBluetoothScanResult(result.getDevice());
            }
        };
        mScanCallback = callback;
        // The IMEI's ASCII digits are the manufacturer data to match under id 0xFFFF, with no
        // mask. Low-latency mode trades battery for a quicker find.
        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(MANUFACTURER_ID, imei.getBytes(StandardCharsets.US_ASCII)).build();
        scanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
    }

    public void stopScanLeDevice() {
        ScanCallback callback = mScanCallback;
        mScanCallback = null;
        BluetoothLeScanner scanner = mBluetoothAdapter == null ? null : mBluetoothAdapter.getBluetoothLeScanner();
        // Nothing is stopped when no scan runs or when the scanner is unavailable because
        // Bluetooth is off.
        if (callback != null && scanner != null) {
            scanner.stopScan(callback);
        }
    }

    /**
     * Bonds first when the watch is not bonded; where bonding goes on in the background, the
     * bond-state receiver connects once it completes.
     */
    public synchronized boolean connect(String address) {
        if (mBluetoothAdapter == null || TextUtils.isEmpty(address)) {
            return false;
        }
        // The old link is closed before the new address is taken, so callbacks from the old gatt
        // fail their identity checks.
        closeGatt();
        mBluetoothDeviceAddress = address;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Bonding is tried only on an unbonded device. When the device reports bonding in
        // progress, the service enters state 1 and the bond receiver connects later. If createBond
        // fails or the device is already bonded afterwards, the code goes straight to connectGatt.
        if (device.getBondState() == BluetoothDevice.BOND_NONE && device.createBond()
                && device.getBondState() == BluetoothDevice.BOND_BONDING) {
            mConnectionState = 1;
            sendBroadcast(new Intent(ACTION_BOND_STATE_CHANGED));
            return true;
        }
        return connectGatt(device);
    }

    private synchronized boolean connectGatt(BluetoothDevice device) {
        mConnectionState = 4;
        sendBroadcast(new Intent(ACTION_GATT_CONNECTING));
        // autoConnect false asks for a direct connection. This method holds the monitor that every
        // callback takes, so the field is set before any callback compares against it.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public synchronized void disconnect() {
        stopScanLeDevice();
        closeGatt();
        // Falls back to 2 or 0 depending on the stored IMEI, and broadcasts disconnected even when
        // nothing was connected.
        mConnectionState = unconnectedState();
        sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
    }

    /** Forgets the watch: the system bond, the stored IMEI and address, and the link. */
    public synchronized void unBondDevice(String imei) {
        Log.i(TAG, "unBondDevice: " + imei);
        String address = SPUtils.getStringValue(this, "ble_address");
        if (!TextUtils.isEmpty(address) && mBluetoothAdapter != null) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_NONE) {
                device.removeBond();
            }
        }
        SPUtils.removeValue(this, "ble_imei");
        SPUtils.removeValue(this, "ble_address");
        closeGatt();
        // The state is 0 whatever happened before, since the IMEI has just been removed.
        mConnectionState = 0;
        sendBroadcast(new Intent(ACTION_BOND_STATE_CHANGED));
    }

    // The gatt is dropped first so that the callbacks of the closed one are ignored.
    private synchronized void closeGatt() {
        BluetoothGatt gatt = mBluetoothGatt;
        // The field is cleared before disconnecting, so callbacks of this gatt already find a
        // different one.
        mBluetoothGatt = null;
        mWriteCharacteristic = null;
        // The send queue's lock is taken inside the service's monitor here, while send and
        // writeNext take only the queue lock, so the two locks are never taken in the opposite
        // order.
        synchronized (mTxQueue) {
            mTxQueue.clear();
            mWriting = false;
        }
        synchronized (mRx) {
            mRx.reset();
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private int unconnectedState() {
        return TextUtils.isEmpty(SPUtils.getStringValue(this, "ble_imei")) ? 0 : 2;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(int state) {
        mConnectionState = state;
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int bond = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
            synchronized (BluetoothLeService.this) {
                // Only acts on bond changes for the address being connected while in state 1; the
                // system broadcast covers every device. BOND_BONDING updates fall through both
                // branches.
                if (mConnectionState != 1 || device == null
                        || !device.getAddress().equals(mBluetoothDeviceAddress)) {
                    return;
                }
                if (bond == BluetoothDevice.BOND_BONDED) {
                    // Bonding finished, so the GATT connection follows.
                    connectGatt(device);
                } else if (bond == BluetoothDevice.BOND_NONE) {
                    // Bonding failed or was cancelled: the state falls back to 2 or 0, and
                    // listeners are told.
                    mConnectionState = unconnectedState();
                    sendBroadcast(new Intent(ACTION_BOND_STATE_CHANGED));
                }
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (BluetoothLeService.this) {
                // Ignores events from a gatt that closeGatt has already dropped.
                if (gatt != mBluetoothGatt) {
                    return;
                }
                // Connected is not yet state 5: services still have to be found and notifications
                // enabled.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // disconnect closes this gatt and broadcasts. Java monitors are reentrant, so
                    // calling it while holding the monitor works.
                    disconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BluetoothLeService.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
                mWriteCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
                // Needs all of these: a success status, the write characteristic, the 2902
                // descriptor of the notify characteristic, and local notification routing. Without
                // any one of them the link is dropped.
                if (status != BluetoothGatt.GATT_SUCCESS || mWriteCharacteristic == null || cccd == null
                        || !gatt.setCharacteristicNotification(notify, true)) {
                    Log.e(TAG, "onServicesDiscovered: not the watch service");
                    disconnect();
                    return;
                }
                // setCharacteristicNotification only routes notifications on the phone; the watch
                // starts sending them once this descriptor write reaches it.
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BluetoothLeService.this) {
                if (gatt != mBluetoothGatt) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                    return;
                }
                // State 5 is set only after the watch accepts the descriptor write, and send
                // refuses messages until then.
                mConnectionState = 5;
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The previous piece's write has completed, so the next queued piece can go.
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onPiece(characteristic.getValue());
            }
        }
    };

    private boolean send(byte type, byte[] payload) {
        if (mConnectionState != 5 || mWriteCharacteristic == null) {
            Log.w(TAG, "send: watch not connected, dropped type " + type);
            return false;
        }
        // For example, a 300-byte payload gets length bytes 0x01 0x2C and becomes a 303-byte
        // message, cut into 16 pieces: 15 of 20 bytes and one of 3.
        byte[] message = new byte[3 + payload.length];
        message[0] = type;
        message[1] = (byte) (payload.length >> 8);
        message[2] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 3, payload.length);
        synchronized (mTxQueue) {
            for (int i = 0; i < message.length; i += PIECE_SIZE) {
                mTxQueue.add(Arrays.copyOfRange(message, i, Math.min(message.length, i + PIECE_SIZE)));
            }
            // While a piece is in flight the new pieces wait, and onCharacteristicWrite drains
            // them.
            if (!mWriting) {
                writeNext();
            }
        }
        return true;
    }

    // GATT takes one write at a time: the next piece goes when the last one is confirmed.
    private void writeNext() {
        synchronized (mTxQueue) {
            byte[] piece = mTxQueue.poll();
            BluetoothGatt gatt = mBluetoothGatt;
            BluetoothGattCharacteristic characteristic = mWriteCharacteristic;
            // mWriting turns false when the queue is empty or the link is gone, so the next send
            // starts writing again.
            mWriting = piece != null && gatt != null && characteristic != null;
            if (!mWriting) {
                return;
            }
            characteristic.setValue(piece);
            // A refused write produces no confirmation, so nothing would call writeNext again. The
            // queue is cleared, including pieces of other messages, so that later sends start
            // fresh.
            if (!gatt.writeCharacteristic(characteristic)) {
                Log.e(TAG, "writeNext: write refused, message dropped");
                mTxQueue.clear();
                mWriting = false;
            }
        }
    }

    private void onPiece(byte[] piece) {
        byte[] message;
        synchronized (mRx) {
            mRx.write(piece, 0, piece.length);
            message = mRx.toByteArray();
            // Waits for the 3-byte header and then for the length it declares. Example: header
            // 0x20 0x00 0x28 declares 40 bytes, so the message is complete at 43 buffered bytes,
            // which with 20-byte pieces happens on the third piece. Any bytes beyond that are
            // dropped by the reset.
            if (message.length < 3 || message.length < 3 + (((message[1] & 0xff) << 8) | (message[2] & 0xff))) {
                return;
            }
            mRx.reset();
        }
        int length = ((message[1] & 0xff) << 8) | (message[2] & 0xff);
        // Only the declared payload is passed on, without the header.
        onMessage(message[0], Arrays.copyOfRange(message, 3, 3 + length));
    }

    private void onMessage(byte type, byte[] payload) {
        if (type == TYPE_ESIM) {
            // Wakes a syncWrite that is waiting in poll. A reply that arrives with no waiter stays
            // queued until the next syncWrite clears it.
            mEsimReplies.offer(payload);
        } else if (type == Constant.FIND_PHONE_CMD && payload.length > 0) {
            // Any first byte other than the start value stops the ringing.
            findPhone(payload[0] == Constant.FIND_PHONE_ACTION_START);
        } else if (type == Constant.SMART_SHOT_CMD && payload.length > 0
                && payload[0] == Constant.SMART_SHOT_ACTION_START) {
            sendBroadcast(new Intent(ACTION_START_CAMERA));
        } else if (type == TYPE_CALL_CONTROL) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The UTF-8 text ("HungUp" or "Answer") goes out as a broadcast to the code that
            // handles calls.
            intent.putExtra(EXTRA_DATA, new String(payload, StandardCharsets.UTF_8));
            sendBroadcast(intent);
        } else {
            Log.w(TAG, "onMessage: unknown type " + type);
        }
    }

    /**
     * The phone rings until the watch says stop or the user stops it from the notification, whose
     * action reaches CountdownReceiver, which stops the sound.
     */
    private void findPhone(boolean start) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (!start) {
            AudioPlayer.getInstance(this).stop();
            nm.cancel(FIND_PHONE_NOTIFY_ID);
            return;
        }
        AudioPlayer.getInstance(this).play();
        // setPackage keeps the stop broadcast inside this app. The same PendingIntent handles both
        // tapping and dismissing the notification.
        Intent stop = new Intent(Constant.STOP_BLE_CALL_POLICE).setPackage(getPackageName());
        PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this runs on every start.
            nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.ble_find_phone),
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        Bundle extras = new Bundle();
        extras.putBoolean(Constant.KEY_DISALLOW_FERACE, true);
        builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.ble_find_phone))
                .setContentText(getString(R.string.ble_find_phone_stop)).setExtras(extras)
                .setContentIntent(stopIntent).setDeleteIntent(stopIntent).setAutoCancel(true);
        nm.notify(FIND_PHONE_NOTIFY_ID, builder.build());
    }

    /** Sends one SecureChannel frame to the watch's eUICC and waits for its answer. */
    @Override
    public byte[] syncWrite(byte[] data) {
        synchronized (mEsimLock) {
            // Clears replies left over from an earlier frame that timed out, so they are not taken
            // as this frame's answer.
            mEsimReplies.clear();
            if (!send(TYPE_ESIM, data)) {
                throw new IllegalStateException("watch not connected");
            }
            byte[] reply;
            try {
                // Blocks the caller for up to ESIM_REPLY_TIMEOUT_S seconds; the reply comes from
                // the GATT callback thread through onMessage.
                reply = mEsimReplies.poll(ESIM_REPLY_TIMEOUT_S, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (reply == null) {
                throw new IllegalStateException("no eSIM reply from the watch");
            }
            return reply;
        }
    }

    public void writeLostData(byte[] value) {
        // The bytes are sent unchanged as a 0x10 message.
        send(TYPE_NOTIFICATION, value);
    }

    public void sendCallCommand(String value) {
        // A null value sends an empty 0x11 payload.
        send(TYPE_CALL, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    public void sendEsimProgress(int flag, int percent) {
        // Each value keeps only its low byte; for example, percent 75 is sent as 0x4B.
        send(TYPE_ESIM_PROGRESS, new byte[]{(byte) flag, (byte) percent});
    }

    public void resetEsim() {
        // An empty payload, so only the 3-byte header 0x22 0x00 0x00 is written.
        send(TYPE_ESIM_RESET, new byte[0]);
    }

    public void downloadProfile(ActiveType activeType, Bundle params, AsyncCallback<String> callback) {
        // This and the profile methods below only forward to LpaInterface. onCreate gave it this
        // service as its transmitter, so its frames return through syncWrite.
        LpaInterface.getInstance().downloadProfile(activeType, params, callback);
    }

    public void getEid(AsyncCallback<String> callback) {
        LpaInterface.getInstance().getEid(callback);
    }

    public void getProfilesInfo(AsyncCallback<List<ProfileInfo>> callback) {
        LpaInterface.getInstance().getProfilesInfo(callback);
    }

    public void enableProfile(String iccid, AsyncCallback<Void> callback) {
        LpaInterface.getInstance().enable(iccid, callback);
    }

    public void disableFrofile(String iccid, AsyncCallback<Void> callback) {
        LpaInterface.getInstance().disable(iccid, callback);
    }

    public void deleteProfile(String iccid, AsyncCallback<Void> callback) {
        LpaInterface.getInstance().delete(iccid, callback);
    }
}

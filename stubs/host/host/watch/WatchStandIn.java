// Stand-in for the watch at the far end of the phone's Bluetooth link (its BLE firmware), for tests under
// Robolectric's Bluetooth shadows, which have no peer of their own. It advertises its IMEI, is the GATT
// server of the protocol written down at the top of BluetoothLeService (one service, a write and a notify
// characteristic, [type][length][payload] messages in 20-byte pieces), records what the phone sends
// (notifications, call commands, eSIM progress and resets), sends the watch's own commands, and hands
// each eSIM frame to the eUICC stand-in (the far end of the LPA's SecureChannel) and its answer back.
// Its radio is one thread of its own, as GATT callbacks reach a phone on a thread of their own.
package host.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import com.bravonor.lpa.DataTransmitter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WatchStandIn implements AutoCloseable {

    static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final int FIND_PHONE = 0x01, SMART_SHOT = 0x02, CALL_CONTROL = 0x03;
    public static final int NOTIFICATION = 0x10, CALL = 0x11, ESIM = 0x20, ESIM_PROGRESS = 0x21, ESIM_RESET = 0x22;

    public final String imei;
    public final String address;
    /** What the phone sent, in order: the message type, then its payload (UTF-8 text where it is text). */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private final DataTransmitter mEuicc;
    private final ExecutorService mRadio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream mRx = new ByteArrayOutputStream();
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mPhone;
    private volatile BluetoothGattCharacteristic mNotify;
    private volatile boolean mNotifying;

    /** euicc: the watch's eUICC, reached with SecureChannel frames; null for a watch without eSIM. */
    public WatchStandIn(String imei, String address, DataTransmitter euicc) {
        this.imei = imei;
        this.address = address;
        mEuicc = euicc;
    }

    /** Turns the phone's Bluetooth on and advertises: flags, then the IMEI under company id 0xFFFF. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName("Watch");
        shadow.setCreatedBond(true);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
        byte[] id = imei.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[3 + 4 + id.length];
        adv[0] = 2;
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (3 + id.length);
        adv[4] = (byte) 0xFF;
        adv[5] = (byte) 0xFF;
        adv[6] = (byte) 0xFF;
        System.arraycopy(id, 0, adv, 7, id.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        ((ShadowBluetoothLeScanner) Shadow.extract(adapter.getBluetoothLeScanner())).addScanResult(result);
    }

    // The phone called connectGatt: offer the service and answer the connection from the radio.
    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        mNotify = notify;
        mNotifying = false;
        mGatt = gatt;
        mPhone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        mRadio.execute(() -> shadow.notifyConnection(address));
    }

    /** Sends one of the watch's own messages (a command, or an eSIM answer) to the phone. */
    public void send(int type, byte[] payload) {
        mRadio.execute(() -> {
            if (!mNotifying) {
                return;
            }
            byte[] message = new byte[3 + payload.length];
            message[0] = (byte) type;
            message[1] = (byte) (payload.length >> 8);
            message[2] = (byte) payload.length;
            System.arraycopy(payload, 0, message, 3, payload.length);
            for (int i = 0; i < message.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(message, i, Math.min(message.length, i + 20));
                mNotify.setValue(piece);
                mPhone.onCharacteristicChanged(mGatt, mNotify, piece);
            }
        });
    }

    /** Waits until the radio has handled everything the phone sent so far. */
    public void flush() throws Exception {
        mRadio.submit(() -> null).get(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        mRadio.shutdownNow();
    }

    private void onPiece(byte[] piece) {
        byte[] m;
        synchronized (mRx) {
            mRx.write(piece, 0, piece.length);
            m = mRx.toByteArray();
            if (m.length < 3 || m.length < 3 + (((m[1] & 0xff) << 8) | (m[2] & 0xff))) {
                return;
            }
            mRx.reset();
        }
        byte[] payload = Arrays.copyOfRange(m, 3, 3 + (((m[1] & 0xff) << 8) | (m[2] & 0xff)));
        int type = m[0];
        mRadio.execute(() -> {
            if (type == ESIM) {
                if (mEuicc != null) {
                    send(ESIM, mEuicc.syncWrite(payload));
                }
            } else if (type == ESIM_PROGRESS) {
                received.add(type + " " + payload[0] + " " + payload[1]);
            } else {
                received.add(type + " " + new String(payload, StandardCharsets.UTF_8));
            }
        });
    }

    // Sits between the shadow gatt and the phone's callback, the way the air sits between the two.
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mPhone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mPhone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mPhone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE.equals(characteristic.getUuid())) {
                onPiece(characteristic.getValue().clone());
            }
            mPhone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}

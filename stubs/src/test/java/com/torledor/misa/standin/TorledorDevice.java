/*
 * Stand-in for the Torledor radar, a device that cannot be had here. It plays the radar through
 * Robolectric's Bluetooth shadows: it answers LE scans under the name "Torledor", serves the
 * measurement service (frames written to 1AB00002, replies notified on 1AB00003), the device name,
 * the Device Information and the battery level, and, while measuring, sends a reading frame for
 * each speed it is given. It lives on the main looper, advertising and checking every 100 ms for scans and new GATT
 * clients; a write is confirmed to the app afterwards, as a phone's stack does, and a closed client gets no callback. For the firmware update it plays the
 * Kinetis bootloader behind the Nordic chip: "05 01" opens the channel, and the blhost frames (5A ..) are answered
 * as the bootloader does (ping, get property, flash erase, write memory with its data packets, reset), each command
 * with an ack and then its response; after the reset the channel closes ("05 03"). Erased and written bytes are kept
 * in flash.
 */
package com.torledor.misa.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class TorledorDevice {
    public static final UUID MEASUREMENT_SERVICE = UUID.fromString("1AB00001-9607-4349-9145-A748CB457636");
    public static final UUID RX = UUID.fromString("1AB00002-9607-4349-9145-A748CB457636");
    public static final UUID TX = UUID.fromString("1AB00003-9607-4349-9145-A748CB457636");
    private static final UUID CCC = standard(0x2902);

    private final String address;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BluetoothGatt, Link> links = new IdentityHashMap<>();
    private final Deque<Double> speeds = new ArrayDeque<>();
    /** Every frame written to 1AB00002, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    public String manufacturer = "Torledor Sports";
    public String model = "TR-1";
    public String hardwareRevision = "HW 1.2";
    public String firmwareRevision = "FW 2.0";
    public int battery = 87;
    /** Nordic and Freescale versions, three bytes each. */
    public byte[] versions = {1, 0, 0, 1, 0, 0};
    /** The Kinetis application flash, from FLASH_START, as erased (FF) and written by blhost. */
    public static final int FLASH_START = 0x25000;
    public final byte[] flash = new byte[0x1B000];
    /** The blhost step answered wrongly: "open", "ping", "property", "erase", "write" or "reset". */
    public String wrongReply;
    /** When set, the first data packet that is not the last of its write is dropped and asked for again (5A A2), once. */
    public boolean resend;
    private int writeAddress;
    private int packetStart;
    private int writeLeft;
    private int packetLeft;
    private boolean measuring;
    private boolean on;

    public TorledorDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Powers the radar on: it advertises and accepts connections. */
    public void start() {
        shadowOf(device()).setName("Torledor");
        on = true;
        tick();
    }

    public void stop() {
        on = false;
    }

    /** A pitch the radar sees; it is reported while the app has measuring on. */
    public void pitch(double speed) {
        speeds.add(speed);
    }

    public boolean isMeasuring() {
        return measuring;
    }

    public byte[] lastFrame(int type) {
        for (int i = frames.size() - 1; i >= 0; i--) {
            if (frames.get(i)[0] == type) return frames.get(i);
        }
        return null;
    }

    private void tick() {
        if (!on) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device(), -60, new byte[0]);
        }
        for (BluetoothGatt gatt : shadowOf(device()).getBluetoothGatts()) {
            if (!links.containsKey(gatt) && !shadowOf(gatt).isClosed()) {
                links.put(gatt, new Link(gatt));
            }
        }
        if (measuring && !speeds.isEmpty()) {
            int raw = (int) Math.round(speeds.poll() * 100);
            byte[] reading = new byte[12];
            reading[0] = 0x30; // bit 4 end of event, bit 5 valid
            reading[10] = (byte) raw;
            reading[11] = (byte) (raw >> 8);
            notifyAll(reading);
        }
        handler.postDelayed(this::tick, 100);
    }

    /** Sends a frame on 1AB00003 to every connected client. */
    public void notifyAll(byte[] frame) {
        for (Link link : links.values()) {
            if (shadowOf(link.gatt).isConnected()) link.notify(frame);
        }
    }

    /** Answers a frame written to 1AB00002. */
    protected void received(byte[] frame) {
        frames.add(frame.clone());
        if (packetLeft > 0) {
            store(frame, 0);
            return;
        }
        switch (frame[0]) {
            case 0x01:
                measuring = frame.length > 1 && frame[1] == 1;
                break;
            case 0x02:
                reply(new byte[]{0x6B, (byte) 0xB0});
                break;
            case 0x03:
                byte[] answer = new byte[7];
                answer[0] = 3;
                System.arraycopy(versions, 0, answer, 1, 6);
                reply(answer);
                break;
            case 0x05:
                if (frame[1] == 0x01) answer("open", "0502", "5aa7000201500000aaea");
                break;
            case 0x5A:
                blhost(frame);
                break;
            default:
                break;
        }
    }

    /** A blhost frame: ping, ack, a command packet (5A A4, command tag at 6) or a data packet (5A A5). */
    private void blhost(byte[] frame) {
        switch (frame[1] & 0xFF) {
            case 0xA6:
                answer("ping", "5aa7000201500000aaea");
                break;
            case 0xA5:
                packetLeft = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
                packetStart = writeAddress;
                store(frame, 6);
                break;
            case 0xA4:
                switch (frame[6]) {
                    case 0x07:
                        answer("property", "5aa1", "5aa40c00542fa7000002000000000000024b");
                        break;
                    case 0x02:
                        int start = le(frame, 10) - FLASH_START;
                        Arrays.fill(flash, start, start + le(frame, 14), (byte) 0xFF);
                        answer("erase", "5aa1", "5aa40c00ba55a00000020000000002000000");
                        break;
                    case 0x04:
                        writeAddress = le(frame, 10);
                        writeLeft = le(frame, 14);
                        answer("write", "5aa1", "5aa40c002372a00000020000000004000000");
                        break;
                    case 0x0B:
                        answer("reset", "5aa1", "5aa40c00cda6a0000002000000000b000000");
                        reply(new byte[]{0x05, 0x03});
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /** Keeps the data of a data packet from offset on; a packet done is acked (or refused, see resend), the last one with the response. */
    private void store(byte[] frame, int offset) {
        int count = Math.min(frame.length - offset, packetLeft);
        System.arraycopy(frame, offset, flash, writeAddress - FLASH_START, count);
        writeAddress += count;
        writeLeft -= count;
        packetLeft -= count;
        if (packetLeft > 0) return;
        if (resend && writeLeft > 0) {
            resend = false;
            writeLeft += writeAddress - packetStart;
            writeAddress = packetStart;
            answer("write", "5aa2");
        } else if (writeLeft > 0) answer("write", "5aa1");
        else answer("write", "5aa1", "5aa40c002372a00000020000000004000000");
    }

    /** Notifies the parts of an answer in turn; the step named in wrongReply gets its last byte changed. */
    private void answer(String step, String... parts) {
        for (int i = 0; i < parts.length; i++) {
            byte[] part = new byte[parts[i].length() / 2];
            for (int j = 0; j < part.length; j++) {
                part[j] = (byte) Integer.parseInt(parts[i].substring(2 * j, 2 * j + 2), 16);
            }
            if (step.equals(wrongReply) && i == parts.length - 1) part[part.length - 1] ^= 1;
            reply(part);
        }
    }

    private static int le(byte[] frame, int at) {
        return (frame[at] & 0xFF) | (frame[at + 1] & 0xFF) << 8 | (frame[at + 2] & 0xFF) << 16 | (frame[at + 3] & 0xFF) << 24;
    }

    protected void reply(final byte[] frame) {
        handler.post(() -> notifyAll(frame));
    }

    private static UUID standard(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattCharacteristic readable(BluetoothGattService service, int id, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(standard(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** One client's connection: its services and the callback the app gave. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            app = shadow.getGattCallback();

            BluetoothGattService measurement = new BluetoothGattService(MEASUREMENT_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            measurement.addCharacteristic(new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx = new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            measurement.addCharacteristic(tx);

            BluetoothGattService access = new BluetoothGattService(standard(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            readable(access, 0x2A00, "Torledor".getBytes(StandardCharsets.UTF_8));
            BluetoothGattService info = new BluetoothGattService(standard(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            readable(info, 0x2A29, manufacturer.getBytes(StandardCharsets.UTF_8));
            readable(info, 0x2A24, model.getBytes(StandardCharsets.UTF_8));
            readable(info, 0x2A26, firmwareRevision.getBytes(StandardCharsets.UTF_8));
            readable(info, 0x2A27, hardwareRevision.getBytes(StandardCharsets.UTF_8));
            BluetoothGattService batteryService = new BluetoothGattService(standard(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            readable(batteryService, 0x2A19, new byte[]{(byte) battery});

            for (BluetoothGattService service : Arrays.asList(measurement, access, info, batteryService)) {
                shadow.addDiscoverableService(service);
            }
            shadow.setGattCallback(this);
            shadow.notifyConnection(address);
        }

        void notify(byte[] frame) {
            tx.setValue(frame);
            app.onCharacteristicChanged(gatt, tx);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState != android.bluetooth.BluetoothProfile.STATE_CONNECTED) measuring = false;
            // The radio answers later, not within the call that asked for the connection.
            later(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        /** Hands a callback to the app afterwards, unless the client has been closed meanwhile, as Android does. */
        void later(Runnable callback) {
            handler.post(() -> {
                if (!shadowOf(gatt).isClosed()) callback.run();
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue();
            later(() -> app.onCharacteristicWrite(gatt, characteristic, status));
            if (RX.equals(characteristic.getUuid())) received(frame);
        }
    }
}

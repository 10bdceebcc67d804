/*
 * Builds fixed and computed command frames as byte arrays, writes each one to a single GATT
 * characteristic of the measurement service through BluetoothLEServiceHelper, and compares replies
 * against fixed byte patterns. Each send method looks up the service and characteristic by UUID,
 * sets the value and calls writeData. A null helper turns the call into a no-op. The computed
 * frames (flash erase and write memory) take a CRC-16 of the frame without its checksum, turn it
 * into little-endian hex with getProperFormat and splice it back in. Nothing is kept between
 * calls, so the caller chooses the order of sends and which check method fits the next reply.
 */
package com.torledor.misa.core.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class BlhostService {

    /**
     * Public so BleCommand logs under the same tag.
     */
    public static final String TAG = "BlHost";

    private static final String measurement_service_uuid = "1AB00001-9607-4349-9145-A748CB457636";
    private static final String measurement_data_charachteristic_uuid = "1AB00002-9607-4349-9145-A748CB457636";

    /**
     * Selector for sendDataToService and the only value its switch acts on.
     */
    public static final int measurement_service = 1;

    private static final String LOG = "BlHost";

    /**
     * Upper-case digits, so logged hex is upper-case. hexStringToByteArray accepts either case,
     * which is why the mixed-case patterns in the check methods still compare equal as bytes.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Any service value other than measurement_service falls through the switch and sends nothing.
     * Unlike the instance send methods, it neither checks the helper for null nor logs.
     */
    public static void sendDataToService(final BluetoothLEServiceHelper bluetoothLeService, byte[] bytes, int service){
        switch(service){
            case measurement_service:
                BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
                BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
                measurement_characteristic.setValue(bytes);
                bluetoothLeService.writeData(measurement_characteristic);
                break;
        }
    }

    /**
     * Fire-and-forget: nothing about the reply is returned here, and a separate check method has
     * to match it.
     */
    public void getProperty(BluetoothLEServiceHelper bluetoothLeService){
        if(bluetoothLeService != null){
            byte[] bytes = hexStringToByteArray("5aa40c004b33070000020100000000000000");
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    /**
     * Returns true once the frame has been handed to writeData and false only for a null helper.
     * It does not report whether the write itself succeeded.
     */
    public boolean getNordicVersion(BluetoothLEServiceHelper bluetoothLeService){
        if(bluetoothLeService == null) return false;

        byte[] bytes = hexStringToByteArray("0301");
        BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
        BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
        measurement_characteristic.setValue(bytes);
        bluetoothLeService.writeData(measurement_characteristic);
        return true;
    }

    /**
     * Sends the same two bytes that BleCommand builds for code 2.
     */
    public void openKinnetisChannel(BluetoothLEServiceHelper bluetoothLeService) {
        if(bluetoothLeService != null) {
            byte[] bytes = hexStringToByteArray("0501");
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    /**
     * Sends the same two bytes that BleCommand builds for code 1.
     */
    public void pingKinetis(BluetoothLEServiceHelper bluetoothLEServiceHelper) {
        if(bluetoothLEServiceHelper != null) {
            byte[] bytes = hexStringToByteArray("5aa6");
            BluetoothGattService measurement = bluetoothLEServiceHelper.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLEServiceHelper.writeData(measurement_characteristic);
        }
    }

    public void resetKinetis(BluetoothLEServiceHelper bluetoothLeService) {
        if(bluetoothLeService != null) {
            byte[] bytes = hexStringToByteArray("5aa404006f460b000000");
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    /**
     * Parses two hex digits per byte, high nibble first. For example, "1f" gives 0x1F. The input
     * length must be even, because the last digit of each pair is read at i+1.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Masking with 0xFF turns a negative byte into 0–255 before indexing. For example, (byte)0xA6
     * is -90 and becomes 166, which gives 'A' and '6'.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Arrays.equals needs the same length and contents, so a reply with extra or missing bytes
     * fails.
     */
    public boolean checkPingData(byte[] data){
        byte[] correct_ping_data_1 = hexStringToByteArray("5aa7000201500000aaea");
        return Arrays.equals(data, correct_ping_data_1);
    }

    public void sendAckKinetis(BluetoothLEServiceHelper bluetoothLeService) {
        if(bluetoothLeService != null){
            byte[] bytes = hexStringToByteArray("5aa1");
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    /**
     * Matches only a reply of exactly these two bytes. The longer patterns in the other check
     * methods start with the same two bytes but fail here because their length differs.
     */
    public boolean checkAckData(byte[] data){
        byte[] correct_data = hexStringToByteArray("5aa1");
        return Arrays.equals(data, correct_data);
    }

    /**
     * Accepts either of two exact replies and logs whatever was received before comparing.
     */
    public boolean checkGetPropertyData(byte[] get_property_data) {
        byte[] correct_data_1 = hexStringToByteArray("5aa15aa40c00542fa7000002000000000000024b");
        byte[] correct_data_2 = hexStringToByteArray("5AA15AA40C00AAABA70000020000000000000146");
        Log.i(LOG, "; Get property: " +  byteArrayToHexString(get_property_data));
        return Arrays.equals(get_property_data, correct_data_1) || Arrays.equals(get_property_data, correct_data_2);
    }

    /**
     * The CRC covers the 4 leading bytes plus the 12 trailing bytes. Its two bytes are then placed
     * between them, which gives an 18-byte frame. The input is constant, so the CRC is the same on
     * every call.
     */
    public void flashEraseRegion(BluetoothLEServiceHelper bluetoothLeService) {
        if(bluetoothLeService != null) {
            String crc = getProperFormat(Integer.toHexString(crc16(hexStringToByteArray
                    ("5aa40c00020000020050020000b00100"))), 4);

            byte[] bytes = hexStringToByteArray("5aa40c00" + crc + "020000020050020000b00100");
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));

            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));

            measurement_characteristic.setValue(bytes);
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    public boolean checkFlashEraseRegionData(byte[] erase_region_data) {
        byte[] correct_data = hexStringToByteArray("5aa15aa40c00ba55a00000020000000002000000");
        return Arrays.equals(erase_region_data, correct_data);
    }

    /**
     * address is spliced into the frame as text, so it must be hex of even length. When first is
     * true, getByteLengthFromFile reads the stream through and closes it, so the caller cannot
     * read the file from that stream afterward.
     */
    public void writeMemoryKinetis(BluetoothLEServiceHelper bluetoothLeService,
                                          InputStream file, String address, boolean first) {
        if(bluetoothLeService != null) {

            String byte_length;
            if(first){
                // Example: a 4128-byte stream gives 4096, which is hex "1000", and getProperFormat
                // turns that into "00100000".
                byte_length = getProperFormat(Integer.toHexString(getByteLengthFromFile(file) - 32),
                        8);
            }else{
                // Later packets always use 32, which is hex "20" and becomes "20000000".
                byte_length = getProperFormat(Integer.toHexString(32), 8);
            }

            // address and byte_length change between calls, so the CRC is recomputed over the
            // frame without its checksum every time.
            String crc = getProperFormat(Integer.toHexString(crc16(
                    hexStringToByteArray("5aa40c0004000002" + address + byte_length))), 4);
            byte[] bytes = hexStringToByteArray("5aa40c00" + crc + "04000002" + address + byte_length);
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));

            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    /**
     * Reverses a hex number into little-endian byte order and pads it to length characters. Any
     * exception is logged and the unchanged str is returned.
     */
    public String getProperFormat(String str, int length){

        try {
            if(length == 8){
                // Example: 0x5 arrives as "5" and becomes "05000000".
                if(str.length() == 1) str = "0" + str + "000000";
                else if(str.length() == 2)  str = str + "000000";
                else if(str.length() == 3) str = str.substring(1,3) + "0" + str.substring(0,1) + "0000";
                else if(str.length() == 5) str = str.substring(3,5) + str.substring(1,3) + "0" + str.substring(0,1) + "00";
                else str = str.substring(2,4) + str.substring(0,2) + "0000";
            }else{
                // Example: "7" becomes "0700".
                if(str.length() == 1) str = "0" + str + "00";
                else if(str.length() == 2) str = str + "00";
                else if(str.length() == 3) str = str.substring(1,3) + "0" + str.substring(0,1);
                else str = str.substring(2,4) + str.substring(0,2);
            }
        } catch (Exception e) {
            // Both the input and the exception are logged, and the caller still gets str back as
            // it came in.
            Log.i(LOG, "ERROR for: " + str);
            Log.i(LOG, "ERROR Proper format: " + e.toString());
        }

        return str;
    }

    /**
     * Returns the available() count and reads the contents into a buffer that is then discarded.
     * If available() throws, the result is 0. If the read throws, the earlier count is still
     * returned.
     */
    private int getByteLengthFromFile(InputStream file) {
        int length = 0;
        try {
            length = file.available();
            byte[] contents = new byte[length];

            BufferedInputStream buf = new BufferedInputStream(file);
            buf.read(contents, 0, contents.length);
            // Closing the BufferedInputStream also closes the stream passed in.
            buf.close();

        } catch (IOException e) {
            e.toString();
        }

        return length;
    }

    /**
     * Bitwise CRC-16 with polynomial 0x1021 and initial value 0, fed most significant bit first,
     * with no reflection and no final XOR. Each step XORs the next input bit with bit 15 of the
     * register; when they differ, the polynomial is XORed in after the shift.
     */
    public int crc16(final byte[] buffer) {
        int crc = 0x0000;
        final int polynomial = 0x1021;

        for (byte b : buffer) {
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // crc is not masked inside the loop. Bits above 15 only move further up and are
                // never tested, so the single mask at the end gives the same result.
                crc <<= 1;
                if (c15 ^ bit) crc ^= polynomial;
            }
        }

        crc &= 0xffff;
        return crc;
    }

    /**
     * Uses the same pattern as checkWriteMemoryFinalData, so both accept the same reply.
     */
    public boolean checkWriteMemoryData(byte[] write_memory_data) {
        byte[] correct_data = hexStringToByteArray("5aa15aa40c002372a00000020000000004000000");
        return Arrays.equals(write_memory_data, correct_data);
    }

    /**
     * Sends the caller's bytes unchanged, with no framing, CRC or length handling added here.
     */
    public void writeMemoryDataPacketKinetis(BluetoothLEServiceHelper bluetoothLeService, byte[] bytes) {
        if(bluetoothLeService != null){
            BluetoothGattService measurement = bluetoothLeService.getGattService(UUID.fromString(measurement_service_uuid));
            BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(UUID.fromString(measurement_data_charachteristic_uuid));
            measurement_characteristic.setValue(bytes);
            Log.i(LOG, "; Sent: " + byteArrayToHexString(bytes));
            bluetoothLeService.writeData(measurement_characteristic);
        }
    }

    public boolean checkWriteMemoryFinalData(byte[] write_memory_final_data) {
        byte[] correct_data = hexStringToByteArray("5aa15aa40c002372a00000020000000004000000");
        return Arrays.equals(write_memory_final_data, correct_data);
    }

    public boolean checkResetData(byte[] reset_data) {
        byte[] correct_data = hexStringToByteArray("5aa15aa40c00cda6a0000002000000000b000000");
        return Arrays.equals(reset_data, correct_data);
    }

    /**
     * Exact two-byte match, so any longer reply fails.
     */
    public boolean checkResendData(byte[] data) {
        byte[] correct_data = hexStringToByteArray("5aa2");
        return Arrays.equals(data, correct_data);
    }

    /**
     * Same bytes as BleCommand's code-2 expected reply. The case differs, but parsing ignores
     * case.
     */
    public boolean checkKinetisChanelData(byte[] data) {
        byte[] correct_data = hexStringToByteArray("05025AA7000201500000AAEA");
        return Arrays.equals(data, correct_data);
    }

    public boolean checkCloseChanelData(byte[] data) {
        byte[] correct_data = hexStringToByteArray("0503");
        return Arrays.equals(data, correct_data);
    }
}

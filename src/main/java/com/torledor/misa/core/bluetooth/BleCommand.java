/*
 * Holds one command in a chain: the constructor picks a fixed payload and the exact reply expected
 * for code 1 or 2, and send writes the payload and marks the command as waiting for that reply.
 * CommandThree reads getCorrect_data and isOnReceived to match replies, then follows next. setNext
 * and setParent do not set each other, so a two-way link needs both calls.
 */
package com.torledor.misa.core.bluetooth;

import android.util.Log;

class BleCommand {

    private BleCommand parent = null;

    private BleCommand next = null;

    private byte[] bytes;

    private static final int command_ping = 1;

    private static final int command_open_channel = 2;

    private boolean onWritten = false;

    private boolean onReceived = false;

    private String correct_data;

    public BleCommand(int command){
        switch(command){
            case command_ping:
                correct_data = "5aa7000201500000aaea";
                bytes = BlhostService.hexStringToByteArray("5aa6");
                break;
            case command_open_channel:
                correct_data = "05025aa7000201500000aaea";
                bytes =
                        BlhostService.hexStringToByteArray("0501");
                break;
            default:
                break;
        }
    }

    public BleCommand getNext() {
        return next;
    }

    public void setNext(BleCommand next) {
        this.next = next;
    }

    public BleCommand getParent() {
        return parent;
    }

    void send(BluetoothLEServiceHelper bluetoothLEServiceHelper){

            Log.i(BlhostService.TAG, "Sent: " +  BlhostService.byteArrayToHexString(bytes));

        // Both payloads the constructor builds are two bytes, so they always take the else branch
        // and get written; a payload over 20 bytes only sets onWritten and is not sent here.
        if(bytes.length > 20)
        {
            onWritten = true;
            onReceived = false;
        }
        else{
            onReceived = true;
            BlhostService.sendDataToService(bluetoothLEServiceHelper, bytes, BlhostService.measurement_service);
        }



    }

    public void setParent(BleCommand parent) {
        this.parent = parent;
    }

    String getCorrect_data() {
        return correct_data;
    }

    boolean isOnReceived() {
        return onReceived;
    }

    boolean isOnWritten() {
        return onWritten;
    }
}

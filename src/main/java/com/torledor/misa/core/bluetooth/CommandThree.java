/*
 * Walks a chain of BleCommand objects through next. received compares a reply with the current
 * command's expected bytes; on a match it advances and sends the next command, and otherwise it
 * throws WrongResponseException. The constructor does not send the root, so the caller must send
 * it first.
 */
package com.torledor.misa.core.bluetooth;

import java.util.Arrays;

class CommandThree {

    private BleCommand current;

    private final BluetoothLEServiceHelper bluetoothLEServiceHelper;

    public CommandThree( BleCommand root, BluetoothLEServiceHelper bluetoothLEServiceHelper){
        current = root;
        this.bluetoothLEServiceHelper = bluetoothLEServiceHelper;
    }



    public void written() {
        if(current.isOnWritten()){
        }

    }

    public void received(byte[] bytes) throws WrongResponseException {
       // Replies that arrive before current has been sent are ignored, because send is what sets
       // onReceived.
       if(current.isOnReceived()){
           byte[] correct_data = BlhostService.hexStringToByteArray(current.getCorrect_data());
           if(Arrays.equals(bytes, correct_data)){
               // At the last command, current stays where it is, so later matching replies change
               // nothing.
               if(current.getNext() != null){
                   current = current.getNext();
                   current.send(bluetoothLEServiceHelper);
               }

           }
           else{
               throw new WrongResponseException();
           }
       }
    }

    public BleCommand getCurrent() {
        return current;
    }
}

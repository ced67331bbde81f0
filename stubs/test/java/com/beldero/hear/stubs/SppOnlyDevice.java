// Stand-in for the hearing device's service records: a Robolectric shadow of BluetoothDevice that
// offers only SPP, since Robolectric hands out one shared socket for every UUID.
package com.beldero.hear.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class SppOnlyDevice extends ShadowBluetoothDevice {
    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!HearingDevice.SPP.equals(uuid)) throw new IOException("no service " + uuid);
        return super.createRfcommSocketToServiceRecord(uuid);
    }
}

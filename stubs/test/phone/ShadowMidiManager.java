// Stand-in for the phone's MIDI service and its keyboards: Robolectric shadows of MidiManager,
// MidiDevice and MidiOutputPort, with only what ArcadeMidiPlugin calls.
package phone;

import android.bluetooth.BluetoothDevice;
import android.media.midi.*;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MidiManager.class)
public class ShadowMidiManager {
    // The plugged keyboards by id, what listens on each one's output port 0, and the callbacks.
    static final Map<Integer, MidiDeviceInfo> devices = new LinkedHashMap<>();
    static final Map<Integer, MidiReceiver> receivers = new HashMap<>();
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new HashMap<>();
    static int lastId;

    static void reset() {
        devices.clear();
        receivers.clear();
        callbacks.clear();
        lastId = 0;
    }

    static MidiDeviceInfo plug(int type, String name, int outputs) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        MidiDeviceInfo info = new MidiDeviceInfo(type, ++lastId, 1, outputs, new String[1],
            new String[outputs], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        devices.put(info.getId(), info);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(info)));
        return info;
    }

    static void unplug(int id) {
        MidiDeviceInfo info = devices.remove(id);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(info)));
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        return devices.values().toArray(new MidiDeviceInfo[0]);
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener,
            Handler handler) {
        MidiDevice device = devices.containsKey(info.getId()) ? Shadow.newInstanceOf(MidiDevice.class) : null;
        if (device != null) ReflectionHelpers.setField(device, "mDeviceInfo", info);
        // Every open here completes after a fixed 100 ms of looper time.
        handler.postDelayed(() -> listener.onDeviceOpened(device), 100); // opening takes a moment
    }

    // As Android's Bluetooth MIDI service does, the opened keyboard joins the device list.
    @Implementation
    protected void openBluetoothDevice(BluetoothDevice bluetoothDevice,
            MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        openDevice(plug(MidiDeviceInfo.TYPE_BLUETOOTH, bluetoothDevice.getName(), 1), listener, handler);
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        @RealObject private MidiDevice device;

        @Implementation
        protected MidiOutputPort openOutputPort(int index) {
            if (index >= device.getInfo().getOutputPortCount()) return null;
            MidiOutputPort port = Shadow.newInstanceOf(MidiOutputPort.class);
            ((ShadowMidiOutputPort) Shadow.extract(port)).id = device.getInfo().getId();
            return port;
        }

        /**
         * Empty here; Android's MidiDevice.close releases the device connection.
         */
        @Implementation
        protected void close() {}
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        private int id;

        /**
         * Only one receiver per keyboard is kept, the latest replacing any other, while Android's
         * MidiOutputPort passes messages to every connected receiver.
         */
        @Implementation
        protected void onConnect(MidiReceiver receiver) { receivers.put(id, receiver); }

        @Implementation
        protected void close() { receivers.remove(id); }
    }
}

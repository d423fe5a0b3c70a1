/*
 * Bridges Android MIDI input to the web layer: list and connect open a device the system already
 * knows, while scanBluetooth, the permission callback and connectBluetooth find and open Bluetooth
 * LE MIDI devices by address. Every successful open attaches a Receiver to output port 0, which
 * turns raw bytes into noteOn and noteOff events. The connect paths and close share a generation
 * counter, so an open callback that arrives after a newer request or a close shuts its device and
 * rejects. Device, open and scan-timeout callbacks are delivered through one main-looper handler,
 * and the screen is kept on while a device is attached.
 */
package com.solrivia.spino.sightreadergame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.Collections;

@CapacitorPlugin(name = "ArcadeMidi", permissions = {
    @Permission(alias = "ble", strings = {
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_CONNECT"
    }),
    @Permission(alias = "bleLegacy", strings = {
        "android.permission.ACCESS_FINE_LOCATION"
    })
})
public class ArcadeMidiPlugin extends Plugin {
    private MidiManager manager;
    private MidiDevice device;
    private MidiOutputPort port;
    private MidiManager.DeviceCallback callback;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    // Raised by each connect request and by every close; an open callback compares the number it
    // captured with the current one to tell whether it is stale.
    private int generation = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // A single fixed Runnable, so removeCallbacks can cancel a timer that is still pending before
    // a new one is posted.
    private final Runnable scanTimeout = this::stopScan;
    // Used as the scan filter, so only devices advertising this service UUID are reported.
    private static final ParcelUuid MIDI_SERVICE =
        ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    @Override
    public void load() {
        manager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
        // Without a MIDI service no device callback is registered, and list, connect and
        // connectBluetooth reject.
        if (manager == null) return;
        callback = new MidiManager.DeviceCallback() {
            @Override public void onDeviceAdded(MidiDeviceInfo deviceInfo) {
                notifyListeners("devicesChanged", new JSObject());
            }
            @Override public void onDeviceRemoved(MidiDeviceInfo deviceInfo) {
                // When the attached device is removed, it is closed before listeners hear of the
                // change.
                if (device != null && device.getInfo().getId() == deviceInfo.getId()) close();
                notifyListeners("devicesChanged", new JSObject());
            }
        };
        manager.registerDeviceCallback(callback, handler);
    }

    @PluginMethod
    public void list(PluginCall call) {
        if (manager == null) { call.reject("unsupported"); return; }
        JSArray devices = new JSArray();
        for (MidiDeviceInfo info : manager.getDevices()) {
            // Devices without output ports are skipped because the receiver always attaches to
            // output port 0.
            if (info.getOutputPortCount() == 0) continue;
            JSObject item = new JSObject();
            // The id is sent as a string, and connect matches it against the same string form.
            item.put("id", String.valueOf(info.getId()));
            String name = info.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
            item.put("name", name == null ? "MIDI keyboard" : name);
            devices.put(item);
        }
        JSObject result = new JSObject();
        result.put("devices", devices);
        call.resolve(result);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (manager == null) { call.reject("unsupported"); return; }
        String id = call.getString("id");
        for (MidiDeviceInfo info : manager.getDevices()) {
            if (String.valueOf(info.getId()).equals(id)) {
                // close() drops any current connection and raises generation, then this request
                // takes the next number; for example 3 becomes 4 on close and the request gets 5,
                // and a later connect moving it to 7 makes this callback close the opened device
                // and reject.
                close();
                int request = ++generation;
                manager.openDevice(info, opened -> {
                    if (request != generation) {
                        if (opened != null) try { opened.close(); } catch (IOException ignored) {}
                        call.reject("Connection superseded");
                        return;
                    }
                    if (opened == null) { call.reject("Cannot open MIDI device"); return; }
                    device = opened;
                    port = device.openOutputPort(0);
                    // close() releases the opened device, since it has no usable port.
                    if (port == null) { close(); call.reject("Cannot open MIDI port"); return; }
                    port.connect(new Receiver());
                    keepAwake(true);
                    call.resolve();
                }, handler);
                return;
            }
        }
        // Reached when no listed device has the given id, including a null id.
        call.reject("Device disconnected");
    }

    @PluginMethod
    public void disconnect(PluginCall call) { close(); call.resolve(); }

    @PluginMethod
    public void scanBluetooth(PluginCall call) {
        // Android 12 and later need the scan and connect permissions; earlier versions need fine
        // location for LE scans.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            requestPermissionForAlias(alias, call, "onBlePermission");
        } else startScan(call);
    }

    @PermissionCallback
    private void onBlePermission(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        if (getPermissionState(alias) == PermissionState.GRANTED) startScan(call);
        else call.reject("Bluetooth permission denied");
    }

    private void startScan(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) { call.reject("Bluetooth is off"); return; }
        // Any earlier scan is stopped before its callback field is replaced.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { call.reject("Bluetooth LE is unavailable"); return; }
        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                BluetoothDevice d = result.getDevice();
                JSObject ev = new JSObject();
                ev.put("address", d.getAddress());
                // The advertised name from the scan record is preferred, with the device's own
                // name as a fallback; the same address can arrive in several events.
                String name = result.getScanRecord() != null
                    ? result.getScanRecord().getDeviceName() : null;
                ev.put("name", name != null ? name : d.getName());
                notifyListeners("bleDevice", ev);
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE).build();
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        int seconds = call.getInt("seconds", 10);
        // The scan stops after the requested number of seconds, 10 by default; for example 5 gives
        // a 5000 ms delay. An earlier scan's timer is cancelled, so it cannot end this scan early.
        handler.removeCallbacks(scanTimeout);
        handler.postDelayed(scanTimeout, seconds * 1000L);
        // Resolves at once; found devices arrive only as bleDevice events.
        call.resolve();
    }

    private void stopScan() {
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
        // Clearing the callback makes later calls, including a timeout after a manual stop, do
        // nothing.
        scanCallback = null;
    }

    @PluginMethod
    public void connectBluetooth(PluginCall call) {
        String address = call.getString("address");
        BluetoothAdapter adapter = adapter();
        if (address == null || adapter == null || manager == null) {
            call.reject("Bluetooth MIDI unavailable"); return;
        }
        stopScan();
        // No close() here; the earlier device is released in attachBluetooth once this open
        // succeeds.
        int request = ++generation;
        manager.openBluetoothDevice(adapter.getRemoteDevice(address), opened -> {
            if (request != generation) {
                if (opened != null) try { opened.close(); } catch (IOException ignored) {}
                call.reject("Connection superseded");
                return;
            }
            if (opened == null) { call.reject("Could not open " + address); return; }
            attachBluetooth(opened);
            JSObject ret = new JSObject();
            // Resolves with an empty devices array; the web side learns of the new device through
            // devicesChanged.
            ret.put("devices", new JSArray());
            call.resolve(ret);
        }, handler);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    private void keepAwake(boolean active) {
        // Window flags are changed on the UI thread, since plugin calls may arrive on another
        // thread.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            if (active) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    private void attachBluetooth(MidiDevice opened) {
        // Releases any earlier device and scan first; if port 0 cannot be opened, the new device
        // is closed as well.
        close();
        device = opened;
        port = device.openOutputPort(0);
        if (port != null) {
            port.connect(new Receiver());
            keepAwake(true);
            notifyListeners("devicesChanged", new JSObject());
        } else close();
    }

    private void close() {
        stopScan();
        keepAwake(false);
        // Raising generation here makes any open still in flight close its device and reject when
        // it returns.
        generation++;
        try {
            if (port != null) port.close();
            if (device != null) device.close();
        } catch (IOException ignored) {}
        // Fields are cleared even if closing throws, so a later connect starts fresh.
        port = null;
        device = null;
    }

    @Override protected void handleOnDestroy() {
        close();
        // Unregistering stops device callbacks from reaching a destroyed plugin.
        if (manager != null && callback != null) manager.unregisterDeviceCallback(callback);
    }

    // Parsing state persists across onSend calls, so a message split over buffers is still
    // assembled, and data bytes after one status byte reuse it as running status.
    private class Receiver extends MidiReceiver {
        private int status = 0;
        private int count = 0;
        private int note = 0;

        @Override
        public void onSend(byte[] data, int offset, int length, long timestamp) {
            for (int i = offset; i < offset + length; i++) {
                int b = data[i] & 0xff;
                if (b >= 248) continue;       // real-time: never touches running status
                // Channel status bytes 128 to 239 become the running status; system common bytes
                // 240 to 247 clear it, so their data bytes are skipped by the next check.
                if (b >= 128) { status = b < 240 ? b : 0; count = 0; continue; }
                if (status == 0) continue;    // data without status
                int kind = status & 0xf0;
                if (kind == 0xc0 || kind == 0xd0) continue; // program/pressure: 1 byte
                // The first data byte is kept as the note number and the second completes the
                // message; for example 0x90, 60, 100 emits noteOn 60 with velocity 100, and a
                // following 60, 0 under running status emits noteOff 60.
                if (count++ == 0) { note = b; continue; }
                count = 0;
                // Note-off is either kind 0x80 or a note-on with velocity 0; other two-byte kinds
                // such as controllers are consumed without an event.
                if (kind == 0x80 || (kind == 0x90 && b == 0)) {
                    JSObject off = new JSObject();
                    off.put("note", note);
                    notifyListeners("noteOff", off);
                }
                if (kind == 0x90 && b > 0) {
                    JSObject on = new JSObject();
                    on.put("note", note);
                    on.put("velocity", b);
                    notifyListeners("noteOn", on);
                }
            }
        }
    }
}

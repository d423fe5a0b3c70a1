// The start (see README), standing in for the phone, its user and the web layer.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.media.midi.*;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.nio.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final StringBuilder printed = new StringBuilder();
    private ActivityController<? extends Activity> app;

    @Test
    public void script() throws Exception {
        run(Files.readString(Paths.get(System.getProperty("script"))));
    }

    private void print(String text) {
        System.out.println(text);
        printed.append(text).append('\n');
    }

    // Runs the script on a new phone, each line and then what is due on the main looper.
    public String run(String script) throws Exception {
        ShadowMidiManager.reset();
        for (String line : script.split("\n")) {
            print("> " + line);
            exec(line);
            // Runs only tasks already due, because simulated time stands still between lines, so
            // delayed posts such as a MIDI device opening wait for a wait line, which advances the
            // looper clock instead of real time.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return printed.toString();
    }

    private void exec(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        switch (words[0]) {
            case "launch":
                ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                    ReflectionHelpers.createNullProxy(IMidiManager.class));
                ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, words.length < 3);
                app = Robolectric.buildActivity(Class.forName("com.solrivia.spino.sightreadergame."
                    + words[1]).asSubclass(Activity.class)).setup();
                return;
            case "finish":
                app.pause().stop().destroy();
                return;
            case "call":
                String method = words[1] + "." + words[2];
                JSObject options = new JSObject(words.length > 3 ? line.substring(line.indexOf('{')) : "{}");
                String resolved = words[2].equals("addListener")
                    ? words[1] + "." + options.optString("eventName") + " " : method + " resolved ";
                ((BridgeActivity) app.get()).call(words[1], words[2], new PluginCall(options,
                    data -> print(resolved + data), message -> print(method + " rejected " + message)));
                return;
            case "plug":
                ShadowMidiManager.plug(MidiDeviceInfo.TYPE_USB, words[1],
                    words.length > 2 ? Integer.parseInt(words[2]) : 1);
                return;
            case "unplug":
                ShadowMidiManager.unplug(Integer.parseInt(words[1]));
                return;
            case "play":
                byte[] bytes = new byte[words.length - 2];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(words[i + 2], 16);
                MidiReceiver receiver = ShadowMidiManager.receivers.get(Integer.parseInt(words[1]));
                if (receiver != null) receiver.send(bytes, 0, bytes.length);
                return;
            case "bluetooth":
                shadowOf(adapter).setEnabled(words[1].equals("on"));
                return;
            case "advertise": // scans running now and those started later see it, each through its filters
                UUID service = words.length > 3 ? UUID.randomUUID()
                    : UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
                byte[] name = words[2].getBytes();
                ByteBuffer record = ByteBuffer.allocate(20 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 17).put((byte) 7) // the complete list of 128-bit service UUIDs
                    .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits())
                    .put((byte) (name.length + 1)).put((byte) 9).put(name); // the complete local name
                // Signal strength and timestamp are fixed at -50 and 0 here, where a real scan
                // reports measured values.
                ScanResult result = new ScanResult(adapter.getRemoteDevice(words[1]),
                    ScanRecord.parseFromBytes(record.array()), -50, 0);
                ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
                scanner.addScanResult(result);
                // Matching scans get the result at once on this thread, and a scan started without
                // filters gets nothing, whereas Android hands every result to an unfiltered scan.
                for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                    if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                return;
            case "grant":
            case "deny": // Android hands the user's answer to the activity
                Activity activity = app.get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                String[] permissions = request.requestedPermissions;
                if (words[0].equals("grant")) shadowOf(activity.getApplication()).grantPermissions(permissions);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        Arrays.stream(permissions).mapToInt(activity::checkSelfPermission).toArray());
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                    request.requestCode, Activity.RESULT_OK, answer);
                return;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                return;
            case "screen":
                int flags = app.get().getWindow().getAttributes().flags;
                print((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? "screen on" : "screen off");
                return;
        }
        throw new IllegalArgumentException("Unknown line: " + line);
    }
}

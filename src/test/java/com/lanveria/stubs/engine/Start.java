package com.lanveria.stubs.engine;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanveria.made.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, and the harness tests use to start it the same way.
 *
 * Start (README): {@code bash build/start.sh} runs JUnitCore on this class in a new JVM.
 * {@link #console()} starts the manifest's launcher activity (Game) under Robolectric and the
 * stand-in servers, then reads stdin, one Lua call a line, {@code <class> <method> <param JSON> [sync]},
 * and prints every line Java writes back (see Engine). Lines starting with "!" are engine calls:
 * {@code !editbox <text>}, {@code !packet <socket name> <hex>}, {@code !key <keycode>}, {@code !shake},
 * {@code !pause}, {@code !resume}, {@code !type <text>} (the keyboard types into the open dialog),
 * {@code !result [image file]} (the gallery/camera/crop activity last started answers OK, with the
 * image as its uri (a gallery's a content://media one) and "data"), {@code !surface} (the open video dialog gets its surface). It exits at EOF.
 *
 * Tests: {@code start(null)} (or with an Intent), then {@code lua(cls, method, param, sync)} and
 * {@code await("call_lua event_call")}, which lets the main looper and the Lua thread run until
 * that line has been written.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** How long the splash video "plays" (fake clock). */
    public static final int SPLASH_MS = 2000;

    public static ActivityController<? extends Activity> controller;

    /** The IM server stand-in of the console; "!im <command>" speaks for its agent. */
    static com.lanveria.stubs.im.ImServer im;

    /** Gallery picks answered so far (the id of the next one's content uri). */
    private static int picks;

    /** Starts the launcher activity as the program does; intent may carry extras or data. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Engine.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SPLASH_MS, 0));
        // The shadow player has no video size; a real video has one (the video dialogs divide by it).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 1280);
            ReflectionHelpers.setField(shadow, "videoHeight", 720);
        });
        Context app = RuntimeEnvironment.getApplication();
        // A signed APK carries its signing certificate (AuthHead hashes it); Robolectric's package has none.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("308201a2a00302010202044c616e76")};
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            launch = intent.setComponent(launch.getComponent());
        }
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, launch).setup();
        pump();
        return controller;
    }

    /** What Lua does to call Java (Engine.luaCall). */
    public static void lua(String cls, String method, String param, boolean sync) {
        Engine.luaCall(cls, method, param, sync);
    }

    /** Runs the Lua thread and the main looper (advancing its clock by ms) until both are idle. */
    public static void pump(long ms) throws Exception {
        for (int i = 0; i < 5; i++) {
            Engine.drainLuaThread();
            ShadowLooper.idleMainLooper(i == 0 ? ms : 0, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    public static void pump() throws Exception {
        pump(0);
    }

    /** Waits up to 5 s (real and fake clock) for the given line; returns all lines. */
    public static List<String> await(String line) throws Exception {
        for (int i = 0; i < 500; i++) {
            pump(10);
            List<String> lines = Engine.lines();
            if (lines.contains(line)) {
                return lines;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no \"" + line + "\" in " + Engine.lines());
    }

    /** Sends a hardware key (down and up) to the activity. */
    public static void key(int keyCode) {
        Activity a = controller.get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Shakes the device (accelerometer x = 20). */
    public static void shake() {
        SensorManager sm = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {20, 0, 9.8f})
                .setTimestamp(1).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
    }

    /** Sends the app to the background (the process no longer foreground) or brings it back. */
    public static void background(boolean bg) {
        ActivityManager am = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(
                controller.get().getPackageName(), Process.myPid(), null);
        p.importance = bg ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(List.of(p));
        if (bg) {
            controller.pause().stop();
        } else {
            controller.restart().resume();
        }
    }

    @Test
    public void console() throws Exception {
        Engine.setListener(System.out::println);
        start(null);
        // Stand-in servers: each part adds one line here that starts its server on 127.0.0.1.
        (im = new com.lanveria.stubs.im.ImServer(3333, 1323)).setListener(System.out::println);
        new com.lanveria.stubs.voice.VoiceServer(14000);
        new com.lanveria.stubs.web.WebServer(8090, new java.io.File("target/web"), new java.io.File("src/main/assets"));

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    input.put(l);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add("\u0004");
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; !"\u0004".equals(line = input.take()); ) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                run(line.trim());
            }
            for (int i = 0; i < 10 || input.isEmpty(); i++) {
                pump(20);
                launchStarted();
                Thread.sleep(20);
            }
        }
        // What is still under way (the splash video, a server's answer) gets 3 s more.
        for (int i = 0; i < 150; i++) {
            pump(20);
            Thread.sleep(20);
        }
        Engine.setListener(null);
    }

    /** Builds and shows each activity the program started (e.g. the customer-service chat). */
    private static void launchStarted() throws Exception {
        for (Intent i; (i = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null) { // e.g. the Facebook stand-in's dialog (answered on the console), a browser
                System.out.println("started " + i + " " + i.getExtras());
                continue;
            }
            Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        }
    }

    /**
     * The activity last started for a result answers OK; with an image file, as its uri and "data" bitmap.
     * A gallery (ACTION_PICK) answers with a content://media uri that the content resolver opens to the file.
     */
    public static void result(String image) throws Exception {
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        Intent data = null;
        if (image != null) {
            Uri uri = Uri.fromFile(new File(image));
            Intent picked = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); // in a chooser
            if (Intent.ACTION_PICK.equals((picked != null ? picked : started.intent).getAction())) {
                byte[] bytes = Files.readAllBytes(new File(image).toPath());
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++picks);
                shadowOf(controller.get().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
            }
            data = new Intent().setData(uri).putExtra("data", BitmapFactory.decodeFile(image));
        }
        activity.receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Robolectric makes no surface; the window would hand the video dialog's SurfaceView one. */
    public static void surface() {
        SurfaceView view = ShadowDialog.getLatestDialog().findViewById(com.lanveria.texas.engine.game.R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static void run(String line) throws Exception {
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        if (line.startsWith("!")) {
            switch (w[0]) {
                case "!im": im.command(line.substring(4)); break;
                case "!editbox": AppActivity.showEditTextDialog("", line.substring(w[0].length()).trim(), 6, 1, 1, 0); break;
                case "!shake": shake(); break;
                case "!packet": Engine.packet(w[1], hex(rest)); break;
                case "!key": key(Integer.parseInt(w[1])); break;
                case "!pause": background(true); break;
                case "!resume": background(false); break;
                case "!type": ((android.widget.TextView) ShadowDialog.getLatestDialog().getCurrentFocus()).append(line.substring(6)); break;
                case "!result": result(w.length > 1 ? w[1] : null); break;
                case "!surface": surface(); break;
                default: System.out.println("unknown engine call " + w[0]);
            }
            return;
        }
        boolean sync = rest.endsWith(" sync");
        lua(w[0], w.length > 1 ? w[1] : "", sync ? rest.substring(0, rest.length() - 5) : rest, sync);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}

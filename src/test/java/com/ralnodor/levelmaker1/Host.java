package com.ralnodor.levelmaker1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.ralnodor.levelmaker1.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the phone does for the app under Robolectric: mounted storage, playable sounds, and a
 * surface for the game views that really draws (as a display would, one frame every few ms).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    private final List<Runnable> surfaces = new ArrayList<>();
    /** The controller of the activity opened last; after a recreate it holds the new instance. */
    ActivityController<? extends Activity> opened;

    @Before
    public void phone() throws Exception {
        // Sounds last ten minutes, so no looping soundtrack floods the main looper with playback events.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        staticField(FileUtils.class, "sharedPreferences").set(null, null);
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
    }

    /** Destroys the game surfaces, which ends the game threads. */
    @After
    public void destroySurfaces() {
        surfaces.forEach(Runnable::run);
        surfaces.clear();
    }

    private static Field staticField(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Builds an activity and creates its game surface before the first layout, as a phone does. */
    <T extends Activity> T open(Class<T> type, Intent intent, int surfaceViewId) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (surfaceViewId != 0) {
            surface(controller.get().findViewById(surfaceViewId));
        }
        controller.start().postCreate(null).resume().visible();
        idle();
        opened = controller;
        return controller.get();
    }

    <T extends Activity> T open(Class<T> type, String level, int surfaceViewId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (level != null) {
            intent.putExtra("LEVEL", level);
        }
        return open(type, intent, surfaceViewId);
    }

    /** The surface gets the square size that the activity gave its game view. */
    private void surface(SurfaceView view) {
        int size = view.getLayoutParams().width;
        Canvas canvas = new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "lockCanvas":
                            Thread.sleep(5);
                            return canvas;
                        case "getSurfaceFrame":
                            return new Rect(0, 0, size, size);
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        SurfaceHolder.Callback callback = (SurfaceHolder.Callback) view;
        callback.surfaceCreated(holder);
        callback.surfaceChanged(holder, 0, size, size);
        surfaces.add(() -> callback.surfaceDestroyed(holder));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the game run on wall-clock time, delivering its messages, until the condition holds:
     * for up to a minute, as a cold or loaded machine may draw only a few frames a second.
     */
    static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    static SharedPreferences prefs() {
        return FileUtils.getSharedPrefs(RuntimeEnvironment.getApplication());
    }

    static File levelsFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "LevelMaker1");
    }

    /** A level file in Download/LevelMaker1, as an earlier import or save left it. */
    static File ownLevel(String name, String content) throws IOException {
        levelsFolder().mkdirs();
        File file = new File(levelsFolder(), name + ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** A demo level's file from res/raw, by its name in MainActivity.demoLevels. */
    static String demoLevel(String name) throws IOException {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        int id = resources.getIdentifier(name.replace(' ', '_'), "raw", "com.ralnodor.levelmaker1");
        try (java.io.InputStream in = resources.openRawResource(id)) {
            return new String(in.readAllBytes());
        }
    }

    static long lines(String text, String prefix) {
        return text.lines().filter(line -> line.startsWith(prefix)).count();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Types a name into the open save/import dialog and presses its OK button. */
    static void enterName(String name) {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.arcade_maker_save_dialog_text)).setText(name);
        dialog.findViewById(R.id.arcade_maker_save_dialog_ok).performClick();
        idle();
    }

    /** A private field of the game's own objects, for what the screen shows only as pixels. */
    static Field field(Object owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    /** Asserts that the owner's sound players, named by field, have been released. */
    static void assertReleased(Object owner, String... sounds) throws Exception {
        for (String sound : sounds) {
            assertEquals(sound, ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) get(owner, sound)).getState());
        }
    }

    static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;



import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stubs.ApiStandIn;

/**
 * The host's part for the tests: the API stand-in on 127.0.0.1 with the app pointed at it,
 * Firebase's init provider (a device runs it from the manifest), waiting on the main looper,
 * and PNGs of screens.
 */
public final class AppTestSupport {

    private static ApiStandIn api;

    private AppTestSupport() {}

    /**
     * The device as a phone comes: mock location off. Starts the stand-in once per sandbox; the
     * app's client is built once, at its first request.
     */
    public static void startApi() throws Exception {
        settle();
        Settings.Secure.putString(app().getContentResolver(), "mock_location", "0");
        // A new process starts with these statics unset; Robolectric keeps them across tests.
        for (Class<?> c : new Class<?>[] {LogSync.class, TrackerUtils.class, AppConfig.class,
                Class.forName("com.google.android.material.snackbar.SnackbarManager")}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getName().matches("appContext|prefs")) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
            }
        }
        if (api == null) {
            api = ApiStandIn.start(0);
            if (System.getProperty("api.base.url") == null)
                System.setProperty("api.base.url", "http://127.0.0.1:" + api.port() + "/");
        }
    }

    /**
     * Waits until the last test's requests and their background answers are done. One that ran on
     * would set LogSync's database again, on that test's context, after the reset below.
     */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            boolean busy = tasks.getActiveCount() > 0
                    || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http"));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Logs in through the login screen (terms already accepted) against the stand-in; returns the
     * screen, which has started the drawer home.
     */
    public static ActivityLogin logIn(String username, String password) throws Exception {
        startApi();
        AppConfig.setTermsAccepted(true);
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.input_username)).setText(username);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !AppConfig.getEmployeeId().isEmpty());
        // the login also fetches the schedule; let it land in this test
        waitFor(() -> AppConfig.getStopHour() != 0);
        return login;
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app().getPackageName() + ".firebaseinitprovider");
    }

    /** Runs the main looper until the condition holds (answers come on OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Rows the query finds in the app's database. */
    public static int rows(String query, String... args) {
        try (DatabaseHelper helper = new DatabaseHelper(app());
             Cursor cursor = helper.getReadableDatabase().rawQuery(query, args)) {
            return cursor.getCount();
        }
    }

    /** The activity that the given one started last, or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    /**
     * Opens a screen with Dexter as in a new process, denies for good the permission that it asks
     * for (no rationale, as after "don't ask again"), and tells whether the screen then asks again.
     */
    public static boolean asksAgainAfterDenialForGood(Supplier<Activity> open) throws Exception {
        Field instance = Dexter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        open.get();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, nextDexterRequest()).setup().get();
        PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        return nextDexterRequest() != null;
    }

    private static Intent nextDexterRequest() {
        for (Intent i; (i = shadowOf((Application) app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DexterActivity.class.getName()))
                return i;
        return null;
    }

    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}

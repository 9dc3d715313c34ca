package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the host. It starts the API stand-in, runs Firebase's init provider,
 * starts the launcher activity from the manifest's launcher intent, lets the launch screen's 3 s
 * pass and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void launchScreenOpensLoginAfterThreeSeconds() throws Exception {
        AppTestSupport.startApi();
        AppTestSupport.startFirebase();
        Context app = AppTestSupport.app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        AppTestSupport.screenshot(home, "1-launch");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = AppTestSupport.nextStarted(home);
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.screenshot(login, "2-login");
    }
}

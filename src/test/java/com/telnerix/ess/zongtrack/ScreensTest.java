/*
 * Logs in, builds the home activity on a 360×640 dp xhdpi screen with native graphics, and saves a
 * screenshot with the drawer open. It then saves one for each screen reached through the drawer
 * menu's mark-attendance and settings entries.
 */
package com.telnerix.ess.zongtrack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** PNGs of the drawer home (drawer open), mark-attendance and settings screens under target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    @Test
    public void drawerHomeMarkAttendanceAndSettings() throws Exception {
        AppTestSupport.logIn("sara", "sara123");
        ActivityHomeStart home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer opens without animation (false), and idling the main looper lets it lay out
        // fully before the screenshot. Closing it the same way keeps it out of the later shots.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.screenshot(home, "3-drawer-home");
        drawer.closeDrawer(GravityCompat.START, false);
        // entries and names are parallel arrays: index i pairs a menu item with the name of its
        // screenshot.
        int[] entries = {R.id.nav_mark_attendance, R.id.nav_settings};
        String[] names = {"4-mark-attendance", "5-settings"};
        for (int i = 0; i < entries.length; i++) {
            ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entries[i], 0);
            // idleFor runs the tasks posted on the main looper within one second of the menu
            // action before the screenshot is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppTestSupport.screenshot(home, names[i]);
        }
    }
}

package com.talvolin.completeviewnvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talvolin.completeviewnvr.activities.ViewCamerasActivity;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: from the launcher, through the splash screen's set-up and the first-run demo server,
 * to the camera grid. Run alone, it is also the README's way to start the app: it prints the
 * path of a screenshot of the grid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        TestApp.resetProcess();
        TestApp.server();
    }

    @Test
    public void launcherReachesCameraGridWithTheDemoServersCameras() throws Exception {
        Activity grid = TestApp.launch();

        assertTrue(grid instanceof ViewCamerasActivity);
        TouchViewMobile app = (TouchViewMobile) grid.getApplication();
        assertEquals(1, app.servers.size());
        assertTrue(app.servers.values().iterator().next().isValid());
        File shot = TestApp.screenshot(grid, "camera-grid");
        System.out.println("Screenshot of the camera grid: " + shot);
    }
}

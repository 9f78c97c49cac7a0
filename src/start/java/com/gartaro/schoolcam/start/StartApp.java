/*
 * Boots the app under Robolectric from a plain main method and reports what its launcher screen
 * shows. main runs the nested Device class through JUnitCore, prints each failure's trace and
 * exits with 0 only when the run succeeded. Device.start brings up a local cloud server with two
 * accounts, routes the services' URLs to its port, registers a device account, then builds the
 * launcher activity and walks and renders its view tree. The screen path is a static field written
 * by main before the run, because JUnit creates the test class itself and passes it no arguments.
 */
package com.gartaro.schoolcam.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartaro.stubs.CloudUrlHandler;
import com.gartaro.stubs.LocalCloudServer;
import com.gartaro.stubs.SignIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Starts the app in its host here, Robolectric, as a device would: the stand-ins of stubs/ in place (the local
 * Drive/Dropbox server, the URL handler pointing the services' hosts at it, a Google account on the device),
 * SchoolCamApp created from the manifest, then the launcher activity opened. Prints what the screen shows and
 * saves it as a PNG (the path given as the first argument, else target/screen.png).
 */
public final class StartApp {

    /**
     * Relative, so it resolves against the working directory of the process.
     */
    static String screenPath = "target/screen.png";

    public static void main (String[] args) {
        if (args.length > 0) {
            screenPath = args[0];
        }
        // Runs synchronously, so start reads screenPath after main has set it.
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code lets a calling script tell a failed start from a good one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode makes draw paint real pixels, so the saved PNG holds the rendered
     * screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Device {

        @Test
        public void start () throws Exception {
            // Cloud files go into a fresh temporary folder, so each run starts with no stored
            // content.
            LocalCloudServer server = LocalCloudServer.start(Files.createTempDirectory("schoolcam-cloud").toFile());
            server.addDriveAccount("drive-token", "teacher@example.com");
            server.addDropboxAccount("dropbox-token", "teacher@example.com");
            // Installed before any activity exists, so the app's first requests already reach the
            // local port.
            CloudUrlHandler.install(server.port());
            Context app = RuntimeEnvironment.getApplication();
            // Registered before the launcher starts, so the app finds the account at startup.
            SignIn.addGoogleAccount(app, "teacher@example.com", "drive-token");

            // The launcher is read from the manifest rather than named here, so whichever activity
            // is declared as launcher is the one started.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcherClass =
                    Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, resume and visible, so its views
            // are laid out before they are measured below.
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

            View screen = activity.getWindow().getDecorView().getRootView();
            System.out.println("Screen: " + launcherClass.getSimpleName());
            print(screen, "  ");
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(screenPath);
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved the screen as " + png.getAbsolutePath());
            server.stop();
        }

        /**
         * Prints the text of each visible TextView, subclasses such as buttons included, in tree
         * order; an invisible or gone view hides its whole subtree, and the indent never grows, so
         * the output is a flat list.
         */
        private static void print (View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), indent);
                }
            }
        }
    }
}

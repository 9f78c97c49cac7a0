package com.gartaro.schoolcam;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.stubs.CloudUrlHandler;
import com.gartaro.stubs.LocalCloudServer;
import com.gartaro.stubs.SignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: SchoolCamApp is created by Robolectric from the manifest; the local Drive/Dropbox
 * server runs on a fresh folder for each test, with the services' hosts pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {

    protected static final String EMAIL = "teacher@school.edu";
    protected static final String DRIVE_TOKEN = "drive-token";
    protected static final String DROPBOX_TOKEN = "dropbox-token";

    protected SchoolCamApp app;
    protected LocalCloudServer server;
    protected File cloudRoot;

    @Before
    public void startCloud () throws Exception {
        app = SchoolCamApp.getInstance();
        cloudRoot = Files.createTempDirectory("cloud").toFile();
        server = LocalCloudServer.start(cloudRoot);
        server.addDriveAccount(DRIVE_TOKEN, EMAIL);
        server.addDropboxAccount(DROPBOX_TOKEN, EMAIL);
        CloudUrlHandler.install(server.port());
        SignIn.addGoogleAccount(app, EMAIL, DRIVE_TOKEN);
    }

    @After
    public void stopCloud () {
        server.stop();
        SignIn.resetDropboxAuth();
        BillingClient.OWNED_PURCHASES.clear();
    }

    /** Runs the main looper, and waits for background work, until condition holds (10 s at most). */
    protected static void waitFor (BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in to Google Drive through the app's own service manager, as LoginActivity does after the chooser. */
    protected void loginGoogleDrive () {
        Activity login = Robolectric.buildActivity(com.gartaro.schoolcam.activities.LoginActivity.class).setup().get();
        app.setServiceManager(0);
        ((com.gartaro.datasourceframework.servicemanager.GDriveServiceManager) app.getServiceManager())
                .setAccountName(EMAIL, login);
        waitFor(() -> app.getPrefs().getLoginService() == 0);
    }

    /** Logs in to Dropbox through the app's own service manager, as LoginActivity does once OAuth gave the token. */
    protected void loginDropboxAccount () {
        app.setServiceManager(1);
        final com.gartaro.datasourceframework.servicemanager.DropboxServiceManager dropbox =
                (com.gartaro.datasourceframework.servicemanager.DropboxServiceManager) app.getServiceManager();
        dropbox.initializeDropboxClient(DROPBOX_TOKEN, account -> dropbox.setAccessToken(DROPBOX_TOKEN));
        waitFor(() -> app.getPrefs().getLoginService() == 1);
    }

    /**
     * Makes the billing stand-in paid (test code only) and lets the app's own start-up purchase check see it:
     * call it before anything runs the main looper.
     */
    protected void makePro () {
        BillingClient.OWNED_PURCHASES.add(new Purchase("monthly_subscription", Purchase.PurchaseState.PURCHASED));
        waitFor(() -> app.isProVersion());
    }
}

/*
 * Covers the pro version reached by subscription and by the exception list. The subscription test
 * reads the price on PurchaseActivity and shows that upgrade and restore with nothing owned leave
 * the app free. It then adds an owned purchase to the billing client's list, and a second restore
 * grants pro. The exception-list tests add documents to the Firestore "exception-domains"
 * collection through listException and log in through loginAs on a LoginActivity. They then read
 * the pro state and the stored end timestamp from the prefs. startedPage checks which web page a
 * button opens.
 */
package com.gartaro.schoolcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.gartaro.schoolcam.activities.LoginActivity;
import com.gartaro.schoolcam.activities.PurchaseActivity;
import com.gartaro.schoolcam.activities.WebViewActivity;
import com.gartaro.stubs.SignIn;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Going pro, and pro through the exception list and its matching rules. */
public class PurchaseTest extends AppTestCase {

    /**
     * Seconds since the epoch, fixed once when the class loads; Timestamp takes seconds and the
     * stored exception timestamp is compared in the same unit.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;

    /** Lists domain (an e-mail or a domain) in the exception list until end; each test uses its own domains. */
    private static void listException (String domain, long end) {
        // The domain is stored exactly as given, in any case, and the end date as a Timestamp of
        // end seconds with zero nanoseconds.
        Map<String, Object> document = new HashMap<>();
        document.put("domain", domain);
        document.put("subscriptionEndDate", new Timestamp(end, 0));
        FirebaseFirestore.getInstance().collection("exception-domains").add(document);
    }

    /** Logs in to Google Drive as email and waits for the exception-list check. */
    private void loginAs (Activity login, String email) {
        // Registers the account and its token so signing in as email succeeds.
        SignIn.addGoogleAccount(app, email, "token-" + email);
        // Selects service manager 0, the same value the wait below expects as the login service.
        app.setServiceManager(0);
        ((GDriveServiceManager) app.getServiceManager()).setAccountName(email, login);
        // The login service becomes 0 only once sign-in is recorded; idling the main looper then
        // runs the posted callbacks, so the exception-list result is applied before the test
        // asserts.
        waitFor(() -> app.getPrefs().getLoginService() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the button, requires a WebViewActivity start, and returns its title and URL joined by
     * one space so a single assertEquals checks both.
     */
    private static String startedPage (Activity activity, int button) {
        activity.findViewById(button).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        return page.getStringExtra(WebViewActivity.TITLE) + " " + page.getStringExtra(WebViewActivity.URL);
    }

    @Test
    public void j15PriceShownPurchaseEndsUnpaidAndRestoreFindsTheSubscription () {
        // setup runs the activity up to resumed; idling lets the price lookup post its text.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("$1.99 per month", ((TextView) purchase.findViewById(R.id.txtPrice)).getText().toString());

        // With nothing owned, upgrade ends unpaid and restore finds nothing: no pro, no dialog,
        // and upgrade stays enabled.
        purchase.findViewById(R.id.btnUpgrade).performClick();
        purchase.findViewById(R.id.btnRestorePurchases).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isProVersion());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(purchase.findViewById(R.id.btnUpgrade).isEnabled());

        // A subscription bought on another device (only test code can make the store paid).
        BillingClient.OWNED_PURCHASES.add(new Purchase("monthly_subscription", Purchase.PurchaseState.PURCHASED));
        // Restore now finds the purchased monthly_subscription: pro is on, upgrade is disabled,
        // and the dialog's positive button finishes the screen.
        purchase.findViewById(R.id.btnRestorePurchases).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isProVersion());
        assertFalse(purchase.findViewById(R.id.btnUpgrade).isEnabled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchase.isFinishing());
    }

    @Test
    public void purchaseScreenOpensTermsFaqAndTheContactMail () {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertEquals("Terms of service https://example.com/terms", startedPage(purchase, R.id.btnTermsOfService));
        assertEquals("Read the FAQ https://example.com/faq", startedPage(purchase, R.id.btnFAQ));
        purchase.findViewById(R.id.btnContact).performClick();
        Intent mail = shadowOf(purchase).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }

    @Test
    public void j16ListedDomainGivesProUntilItsEndThenTheFolderIsReset () {
        // One day ahead: 86400 seconds.
        long end = NOW + 86400;
        // Listed in upper case while the login address is lower case, so the match must ignore
        // case.
        listException("PRO-LIST.org", end);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        loginAs(login, "head@pro-list.org");
        assertTrue(app.isProVersion());
        // The prefs keep the list entry's end date, which the next start checks.
        assertEquals(end, app.getPrefs().getExceptionListTimestamp());

        // While the end date is ahead, a restart keeps pro and the chosen folder.
        app.getPrefs().setGoogleDriveFolder("class-1", "Class 1", "");
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isProVersion());
        assertEquals("class-1", app.getPrefs().driveFolderId());

        // The end date passes: the next start's billing check takes pro away.
        app.getPrefs().setExceptionListTimestamp(NOW - 1);
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isProVersion());
        // Losing pro resets the folder to the root: an empty id and the name "My Drive".
        assertEquals("", app.getPrefs().driveFolderId());
        assertEquals("My Drive", app.getPrefs().driveFolderName());
    }

    @Test
    public void exceptionListMatchesTheWholeEmailOrDomainInAnyCaseBeforeItsEnd () {
        // Three entries: a mixed-case domain ending in two days, a whole address ending in three
        // days, and a domain whose end passed a day ago.
        listException("Rules-School.ORG", NOW + 2 * 86400);
        listException("Head@Exact-Rules.org", NOW + 3 * 86400);
        listException("lapsed-rules.org", NOW - 86400);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Each must miss: the domain's end has passed, the domain is listed only as one whole
        // address, or the address is a subdomain of a listed domain.
        String[] notListed = {"teacher@lapsed-rules.org", "deputy@exact-rules.org", "pupil@sub.rules-school.org"};
        for (String email : notListed) {
            loginAs(login, email);
            assertFalse(email, app.isProVersion());
            // An unlisted login leaves the stored end at 0; the address is the message so a
            // failure names its case.
            assertEquals(email, 0, app.getPrefs().getExceptionListTimestamp());
            // Logging out between attempts keeps each login from inheriting the last one's state.
            app.getServiceManager().logout();
        }

        loginAs(login, "head@exact-rules.org");
        assertTrue(app.isProVersion());
        assertEquals(NOW + 3 * 86400, app.getPrefs().getExceptionListTimestamp());
        app.getServiceManager().logout();
        // Logging out clears the stored end date.
        assertEquals(0, app.getPrefs().getExceptionListTimestamp());

        // A capitalised local part still matches the domain entry, and that entry's two-day end is
        // stored.
        loginAs(login, "Teacher@rules-school.org");
        assertEquals(NOW + 2 * 86400, app.getPrefs().getExceptionListTimestamp());
    }
}

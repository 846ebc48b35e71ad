/*
 * Checks the item list and the purchase flow after a guest login. Billing's screen is simulated by
 * reading the started activity's request code and calling onActivityResult with a chosen result.
 * IabHelper.setPaysForTest decides whether a returned purchase counts as paid, and it is reset
 * after each test because it is set statically.
 */
package com.syvitia.android.guardianleague_pub;

import static com.syvitia.android.guardianleague_pub.GameHost.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.payment.IabHelper;

import gameserver.GameServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private GameServer server;
    private EclipseBasicActivity activity;

    @Before
    public void loginAndLoadItems() throws Exception {
        server = GameHost.startServer();
        activity = GameHost.launch().get();
        activity.IGGGuestLogin();
        GameHost.await(() -> replies("ResponseGuestLogin").size() == 1);
        activity.GetPurchaseItemList();
        // The list comes one item per reply; three items are expected.
        GameHost.await(() -> replies("ResponseGetPurchaseItemList").size() == 3);
    }

    @After
    public void stop() {
        // Reset so that a paid setting cannot carry into the next test.
        IabHelper.setPaysForTest(false);
        server.stop();
    }

    /** Buys productId; billing's screen comes back with resultCode. */
    private void buy(String productId, int resultCode) {
        activity.Purchase("s1", "c1", productId);
        // Idling lets Purchase start billing's activity before its request code is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        activity.onActivityResult(requestCode, resultCode, new Intent());
    }

    @Test
    public void itemsAreRepliedOneByOne() {
        // Items come in list order, each "&"-separated, with the product id third and the price
        // last.
        assertEquals(Arrays.asList("1&3&gl.gems.60&60 Gems&0&60&0.99 USD", "2&3&gl.gems.330&330 Gems&1&330&4.99 USD",
                "3&3&gl.gems.700&700 Gems&0&700&9.99 USD"), replies("ResponseGetPurchaseItemList"));
    }

    @Test
    public void anUnpaidPurchaseFails() throws Exception {
        // Without setPaysForTest, RESULT_OK is not a paid purchase, so the game gets a failure
        // reply and a toast.
        buy("gl.gems.60", Activity.RESULT_OK);
        GameHost.await(() -> replies("ResponsePruchase").size() == 1);
        assertEquals("Failed to make a purchase", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidPurchaseIsCreditedByTheServer() throws Exception {
        IabHelper.setPaysForTest(true);
        buy("gl.gems.330", Activity.RESULT_OK);
        // A credited purchase shows the success toast and sends no ResponsePruchase reply at all.
        GameHost.await(() -> "Payment succeeded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(replies("ResponsePruchase").isEmpty());

        // A product the server does not know is paid but not credited, which does reply and names
        // the gateway failure.
        buy("gl.gems.unknown", Activity.RESULT_OK);
        GameHost.await(() -> replies("ResponsePruchase").size() == 1);
        assertEquals("Succeeded to make a purchase, but failed on the communication with IGG Payment Gateway",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondPurchaseWhileOneIsOpenFails() {
        activity.Purchase("s1", "c1", "gl.gems.60");
        // The second call comes while the first is still open, so only it replies "failed".
        activity.Purchase("s1", "c1", "gl.gems.700");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("failed"), replies("ResponsePruchase"));
        assertEquals("Last order in progress, please try again later", ShadowToast.getTextOfLatestToast());
    }
}

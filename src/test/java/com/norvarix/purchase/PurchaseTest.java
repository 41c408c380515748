/*
 * Tests GoogIapManager, the store the activity creates in onCreate, against the BillingClient
 * stub, which cancels every purchase flow unless setNextPurchaseState makes the next one paid or
 * pending. Results are read from the GJSupport_OnPurchaseSucceed and GJSupport_OnPurchaseFailed
 * strings handed to the scripts. delivered() splits a success string into its six fields, and
 * buyPaid runs one paid purchase through to them. The stub answers on the main looper, so every
 * check on a result follows idle().
 */
package com.norvarix.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTest;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PurchaseTest extends AppTest {

    private static final String COIN = "com.dxlgame.dshislot.coin1d99";
    private static final String GEM = "com.dxlgame.dshislot.gem49d99";
    /**
     * Each quoted field excludes double quotes, so delivered() cannot read a payload that holds
     * one; the escaping test checks with contains instead.
     */
    private static final Pattern SUCCEED = Pattern.compile(
            "GJSupport_OnPurchaseSucceed\\((true|false),\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\"\\)");

    private static GoogIapManager store() {
        return AppActivity.getGoogIapManager();
    }

    /** The one string handed to the scripts, read as a delivered order: live, order, token, payload, product, receipt. */
    private static List<String> delivered() {
        List<String> js = takeJs();
        assertEquals(js.toString(), 1, js.size());
        Matcher order = SUCCEED.matcher(js.get(0));
        assertTrue(js.get(0), order.matches());
        List<String> fields = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            fields.add(order.group(i));
        }
        return fields;
    }

    private static List<String> buyPaid(String sku, String payload) {
        // Without this call the stub's player cancels the flow and no order is delivered.
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        store().buy(sku, payload);
        idle();
        return delivered();
    }

    @Test
    public void theCatalogueHoldsTheStoresDetailsOfTheTwelveProducts() {
        idle();
        List<String> ids = new ArrayList<>();
        for (ProductDetails details : GoogIapManager.mProductDetails) {
            ids.add(details.getProductId());
        }
        // The same ids in the same order as mProductIdList, so the catalogue lacks none and holds
        // no extra.
        assertEquals(GoogIapManager.mProductIdList, ids);
        assertTrue(ids.contains(COIN));
        assertTrue(ids.contains(GEM));
    }

    @Test
    public void twoPaidPurchasesDeliverEachItsOwnOrder() throws Exception {
        started();
        List<String> coin = buyPaid(COIN, "player-1");
        List<String> gem = buyPaid(GEM, "player-2");

        for (List<String> order : Arrays.asList(coin, gem)) {
            assertEquals("true", order.get(0));
            // The receipt field is URL-encoded Base64 of the receipt JSON. Undoing both gives the
            // stub's originalJson, whose ids must match the other fields.
            JSONObject receipt = new JSONObject(new String(Base64.decode(
                    URLDecoder.decode(order.get(5), "UTF-8"), Base64.NO_WRAP), "UTF-8"));
            assertEquals(order.get(1), receipt.getString("orderId"));
            assertEquals(order.get(2), receipt.getString("purchaseToken"));
            assertEquals(order.get(4), receipt.getString("productId"));
        }
        assertEquals(Arrays.asList("player-1", COIN), coin.subList(3, 5));
        assertEquals(Arrays.asList("player-2", GEM), gem.subList(3, 5));
        // The stub numbers its order ids and draws a random token for each purchase, so two orders
        // never share either.
        assertNotEquals(coin.get(1), gem.get(1));
        assertNotEquals(coin.get(2), gem.get(2));
    }

    @Test
    public void aFulfilledOrderIsConsumedUnderAProgressDialog() {
        started();
        String token = buyPaid(COIN, "player").get(2);

        // Field 2 is the purchase token. The dialog opens at once, before the consume answer;
        // idle() lets that answer arrive, and it closes the dialog.
        store().onOrderFullfilled(token);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Processing order...", shadowOf(dialog).getMessage().toString());
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Order process succeeded.", ShadowToast.getTextOfLatestToast());

        // A resume queries the owned purchases. The consumed order is gone from the store, so
        // nothing is delivered again.
        app.pause().resume();
        idle();
        assertEquals(Collections.emptyList(), takeJs());
    }

    @Test
    public void anOrderThatFailedVerificationIsDeliveredAgainOnTheNextResume() {
        started();
        List<String> order = buyPaid(COIN, "player");
        app.pause().resume();
        idle();
        assertEquals("no recovery in the middle of a purchase", Collections.emptyList(), takeJs());

        // After a failed verification, the next resume delivers the same order again, now with
        // false as its first field.
        store().onOrderVerifyFailed(order.get(2));
        app.pause().resume();
        idle();
        List<String> again = delivered();
        assertEquals("false", again.get(0));
        assertEquals(order.subList(1, 6), again.subList(1, 6));
    }

    @Test
    public void ownedOrdersAreDeliveredAgainWhenTheAppStartsAgain() throws Exception {
        started();
        List<String> coin = buyPaid(COIN, "player").subList(1, 6);
        List<String> gem = buyPaid(GEM, "player").subList(1, 6);
        // launch() does not call BillingClient.reset, and the stub keeps owned purchases in a
        // static map, so both paid orders are still owned when the new activity starts.
        app.pause().stop().destroy();

        launch();
        idle();
        assertEquals(Arrays.asList("GJSupport_OnPurchaseSucceed(false,\"" + String.join("\",\"", coin) + "\")",
                "GJSupport_OnPurchaseSucceed(false,\"" + String.join("\",\"", gem) + "\")"), takeJs());
    }

    @Test
    public void unpaidPendingAndUnknownPurchasesFail() {
        started();
        // No state was set, so the stub cancels. A cancelled flow is reported as code 100 with a
        // null message.
        store().buy(COIN, "player");
        idle();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PENDING);
        store().buy(COIN, "player");
        idle();
        // An id outside the catalogue has no details, so the buy fails with no product info.
        store().buy("com.dxlgame.dshislot.coin0d01", "player");
        idle();
        assertEquals(Arrays.asList("GJSupport_OnPurchaseFailed(100,null)",
                "GJSupport_OnPurchaseFailed(0,\"Purchase is pending. Check again later.\")",
                "GJSupport_OnPurchaseFailed(0,\"No product info found.\")"), takeJs());
    }

    @Test
    public void aProductWhoseDetailsAreNotLoadedIsLookedUpOnceMore() {
        // There is no idle before this buy, so the store has not connected yet and the buy fails
        // as unavailable.
        store().buy(COIN, "player");
        idle();
        // connected from onCreate, from onResume's query, and again from the failed buy
        assertEquals(3, ShadowLog.getLogsForTag("GoogIAP").stream()
                .filter(l -> l.msg.equals("Play store connected")).count());
        assertTrue(takeJs().contains("GJSupport_OnPurchaseFailed(0,\"Store is not available. Try again later.\")"));

        // With the cached details cleared, the buy must look COIN up again, and it still completes
        // as a paid order.
        GoogIapManager.mProductDetails.clear();
        assertEquals(COIN, buyPaid(COIN, "player").get(4));
    }

    @Test
    public void buyingAnOwnedProductDeliversTheOwnedOrderAgain() {
        started();
        List<String> order = buyPaid(COIN, "player");

        // The stub answers ITEM_ALREADY_OWNED. The manager delivers the owned order again and
        // shows, then dismisses, the dialog with the message below.
        store().buy(COIN, "player");
        idle();
        List<String> again = delivered();
        assertEquals("false", again.get(0));
        assertEquals(order.subList(1, 6), again.subList(1, 6));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Working on previously uncompleted order. Try again later.",
                shadowOf(dialog).getMessage().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quotesAndBackslashesInThePayloadAreEscaped() {
        started();
        BillingClient.setNextPurchaseState(Purchase.PurchaseState.PURCHASED);
        store().buy(COIN, "say \"hi\" \\ 'bye'");
        idle();
        // Double quote, backslash and single quote each get a backslash, so say "hi" \ 'bye'
        // reaches the scripts as say \"hi\" \\ \'bye\'.
        assertTrue(takeJs().get(0).contains(",\"say \\\"hi\\\" \\\\ \\'bye\\'\","));
    }
}

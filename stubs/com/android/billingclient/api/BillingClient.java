// Stand-in for the Play Billing library: the Play store, a billing service, is not rebuilt here.
// This one is the store on this machine. It sells the products of catalogue.txt, keeps the paid
// purchases until they are consumed, and answers each listener later, on the main looper. It answers
// unpaid: the player cancels every purchase flow unless a test's own call (setNextPurchaseState)
// makes the next one paid or pending.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    static final long DELAY_MS = 100;

    /** The store's products: their type by product id. */
    private static final Map<String, String> catalogue = readCatalogue();
    /** What the player owns, by product id: the paid purchases not consumed yet. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    /** The state of the next flow's purchase; null: the player cancels it. */
    private static Integer nextPurchaseState;
    private static int orders;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** A test's own call: the next purchase flow ends with a purchase in this state. */
    public static void setNextPurchaseState(int purchaseState) {
        nextPurchaseState = purchaseState;
    }

    /** A test's own call: the store as new, nothing owned and every flow unpaid. */
    public static void reset() {
        owned.clear();
        nextPurchaseState = null;
    }

    public void startConnection(final BillingClientStateListener listener) {
        later(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Connected"));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final BillingResult result = answer();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (ready && product.productType.equals(catalogue.get(product.productId))) {
                found.add(new ProductDetails(product.productId, product.productType));
            }
        }
        later(() -> listener.onProductDetailsResponse(result, found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result = answer();
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned.values()) {
            if (ready && purchase.productType.equals(params.productType)) {
                found.add(purchase);
            }
        }
        later(() -> listener.onQueryPurchasesResponse(result, found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return answer();
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        Integer state = nextPurchaseState;
        nextPurchaseState = null;
        final BillingResult result;
        final List<Purchase> purchases;
        if (owned.containsKey(product.getProductId())) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            purchases = null;
        } else if (state == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled");
            purchases = null;
        } else {
            Purchase purchase = new Purchase(product.getProductId(), product.productType, "GPA." + ++orders,
                    UUID.randomUUID().toString(), params.obfuscatedAccountId, state);
            if (state == Purchase.PurchaseState.PURCHASED) {
                owned.put(product.getProductId(), purchase);
            }
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(purchase);
        }
        later(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        BillingResult result = answer();
        if (ready && !owned.values().removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken))) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        final BillingResult consumed = result;
        later(() -> listener.onConsumeResponse(consumed, params.purchaseToken));
    }

    /** OK once connected, else SERVICE_DISCONNECTED. */
    private BillingResult answer() {
        return ready ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, DELAY_MS);
    }

    private static Map<String, String> readCatalogue() {
        Map<String, String> products = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingClient.class.getResourceAsStream("catalogue.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 2) {
                    products.put(fields[0], fields[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return products;
    }
}

// Stand-in for the Play Billing library (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }
    }

    private final String productId;
    final String productType;
    private final String orderId;
    private final String purchaseToken;
    private final AccountIdentifiers accountIdentifiers;
    private final int purchaseState;
    private final String originalJson;

    Purchase(String productId, String productType, String orderId, String purchaseToken,
             String obfuscatedAccountId, int purchaseState) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        // This is built even with no account id; Play Billing returns null identifiers then.
        this.accountIdentifiers = new AccountIdentifiers(obfuscatedAccountId);
        this.purchaseState = purchaseState;
        try {
            // Play's own receipt JSON carries more fields, such as purchaseTime and packageName.
            originalJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseState", purchaseState).put("purchaseToken", purchaseToken)
                    .put("obfuscatedAccountId", obfuscatedAccountId).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}

/*
 * Connects the game to Google Play Billing for one-time in-app products and passes every outcome
 * to the Cocos2d-x JavaScript layer as evaluated script calls. The constructor builds the billing
 * client and the product id list, and connectToPlayStore must succeed before queries or purchases
 * can work; on connection it caches product details and re-delivers owned purchases. A purchase
 * runs buy, then callStoreToBuy, then purchasesUpdatedListener, handlePurchase and
 * deliverProductToPlayer, and it is consumed only when onOrderFullfilled is called. The shared
 * isInMiddleOfPurchasing flag stops onResume from re-querying purchases while a purchase is open.
 * Any disconnected or unavailable response reconnects without refreshing the cached data.
 */
package com.norvarix.purchase;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * One instance wraps one BillingClient bound to the activity; every JavaScript call it makes is
 * queued to the GL thread, and dialogs and toasts are queued to the UI thread.
 */
public class GoogIapManager {

    final static String TAG = "GoogIAP";
    /**
     * Prepended to the coin and gem suffixes built in the constructor, so it must match the
     * product ids set up in the Play Console.
     */
    public static String productIdPrefix = "com.dxlgame.dshislot.";

    /**
     * Both lists are static, so a second instance overwrites what the first one built.
     */
    static public List<String> mProductIdList;
    /**
     * Starts empty and is replaced by the result of a successful details query; buy searches it
     * first and queries on its own when no entry matches.
     */
    static public List<ProductDetails> mProductDetails;

    private final AppActivity mainActivity;
    private final Context context;
    private BillingClient billingClient = null;

    private String publicKeyBase64;

    private ProgressDialog mProgressDialog = null ;

    private boolean isStoreConnected = false;
    /**
     * Set when the billing flow launches and cleared on any failure, on a pending or unknown
     * state, on consume completion, or by onOrderVerifyFailed; while it is true, onResume does not
     * query purchases.
     */
    public boolean isInMiddleOfPurchasing = false;

    //constructor
    public GoogIapManager(AppActivity act, String base64PublicKey){
        mainActivity = act;
        this.context = act.getApplicationContext();
        this.publicKeyBase64 = base64PublicKey;
        mProductDetails = new ArrayList<ProductDetails>();

        // Purchase results are delivered through the PurchasesUpdatedListener passed to the builder.
        // enablePendingPurchases() indicates that the app supports pending purchases.
          billingClient = BillingClient.newBuilder(mainActivity).
                  setListener(purchasesUpdatedListener). //Sets the listener which gets called when purchases get updated.
                  enablePendingPurchases() .
                  build();

        // Each price becomes a suffix by swapping its dot for "d"; 1.99 prints as "1.99", so it
        // gives the prefix plus "coin1d99", and 0.99 gives the prefix plus "gem0d99". The result
        // is twelve ids, six coin and six gem.
        double coinProductIdArray[] = {1.99, 4.99, 9.99, 19.99, 49.99, 99.99};
        double gemProductIdArray[] = {0.99, 2.99, 6.99, 12.99, 24.99, 49.99};
        mProductIdList = new ArrayList<String>();
        for(double value: coinProductIdArray){
            String skuId = productIdPrefix+"coin"+String.valueOf(value).replace(".", "d");
            mProductIdList.add(skuId);
        }

        for(double value: gemProductIdArray){
            String skuId = productIdPrefix+"gem"+String.valueOf(value).replace(".", "d");
            mProductIdList.add(skuId);
        }


    }


    /**
     * The flag is true only for a fresh connection that should reload product details and owned
     * purchases; error paths pass false so that reconnecting does not start a new round of
     * queries.
     */
    public void connectToPlayStore(boolean needToRefreshItemList){
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d(TAG, "Play store connected");

                    // Exceptions from the two queries are only logged here and never reach
                    // JavaScript, because no purchase is in progress at this point.
                    try {
                        //since this is not in purchase flow, do not interfere with game business logic
                        if(needToRefreshItemList == true){
                            startQueryProductDetailsAsync();
                            startQueryExistingPurchase();
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        Log.w(TAG, "Play Store startQueryProductDetailsAsync exception: " + e.toString());
                    }
                } else {
                    // Handle any other error responses.
                    Log.w(TAG, "Problem connecting to play store: " + billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
                Log.d(TAG, "Billing service disconnected.");
            }
        });
    }


    /**
     * Work is posted to the UI thread. A dialog that already exists is shown again with its old
     * title and message, so new texts take effect only after a hide has set the field back to
     * null.
     */
    public void showHideProgressDialog(final boolean bShow, final String title, final String message){

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                if(bShow == true){
                    if(mProgressDialog == null){
                        mProgressDialog = new ProgressDialog(mainActivity);
                        mProgressDialog.setTitle(title);
                        mProgressDialog.setMessage(message);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.setIndeterminate(true);
                    }

                    mProgressDialog.show();
                }else{
                    if(mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                        mProgressDialog = null ;
                    }
                }

                return ;
            }
        });


    }

    /**
     * Asks for all twelve ids as INAPP products in one request; ids unknown to the store are
     * simply absent from the returned list.
     */
    public void startQueryProductDetailsAsync() {

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String Id : mProductIdList) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(Id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        //asynchronous method call.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            Log.d(TAG, "queryProductDetailsAsync ok, found " + productDetailsList.size());
                            // Replaces the cache outright; on any failure the previous list stays,
                            // which is empty before the first success.
                            mProductDetails = productDetailsList;
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                            Log.d(TAG, "queryProductDetailsAsync Play store is disconnected or unavailable. Will auto reconnect. code " + billingResult.getResponseCode());
                            connectToPlayStore(false);
                        } else {
                            // Handle any other error responses.
                            Log.e(TAG, "queryProductDetailsAsync failed with code: " + billingResult.getResponseCode());
                        }
                    }

                }
        );
    }


    /**
     * Only INAPP purchases are checked, which matches the product type used for every query and
     * purchase here.
     */
    public void startQueryPurchaseAsync(){
        startQuerySkuTypePurchasesAsync(BillingClient.ProductType.INAPP);
    }


    public void startQuerySkuTypePurchasesAsync(String skuType) {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(skuType).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                Log.d(TAG, "onQueryPurchasesResponse enters");

                // Every response closes the progress dialog, including the one opened in the
                // ITEM_ALREADY_OWNED path of purchasesUpdatedListener.
                showHideProgressDialog(false, null, null);

                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        Log.d(TAG, "onQueryPurchasesResponse Play store is disconnected or unavailable. Will auto reconnect. code " + billingResult.getResponseCode());
                        connectToPlayStore(false);
                    }
                }
                else {
                    // Only PURCHASED entries are handed on, with isLivePurchase false, so
                    // JavaScript receives needSendToServer false for these recovered orders;
                    // PENDING ones are logged and picked up on a later query once they complete.
                    for (Purchase purchase : purchaseList) {
                        String  stateStr =  String.valueOf(purchase.getPurchaseState());
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            stateStr = "PURCHASED";
                        }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            stateStr = "PENDING";
                        }
                        Log.d(TAG, "onQueryPurchasesResponse found purchase with orderId: " + purchase.getOrderId() + " state: " + stateStr);

                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            Log.d(TAG, "onQueryPurchasesResponse will handle purchased orderId: " + purchase.getOrderId());
                            handlePurchase(false, purchase);
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the cached details when the sku matches one of them; otherwise a one-product query is
     * made first, and each outcome ends in either callStoreToBuy or onPaymentFailed with code 0.
     */
    public void buy(final String sku, final String developerPayload) {
        Log.d(TAG, "Start buying play store item : " + sku);

        ProductDetails productDetails = null;
        for(ProductDetails detail: mProductDetails){
            if(sku.equals(detail.getProductId())){
                productDetails = detail;
                break;
            }
        }

        if(productDetails != null) {
            callStoreToBuy(productDetails, developerPayload);
        }else{
            // we do not find the product info. probably the network has a problem.
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                        productList.add(QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sku)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            //asynchronous method call.
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {

                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                // An OK response can still be empty, for example for an id the
                                // store does not know, so index 0 is read only after the size
                                // check.
                                if(productDetailsList.size() > 0){
                                    Log.d(TAG, "buy queryProductDetailsAsync ok. will start purchase");
                                    callStoreToBuy(productDetailsList.get(0), developerPayload);
                                }else{
                                    Log.d(TAG, "buy queryProductDetailsAsync ok. but returned zero product info.");
                                    onPaymentFailed(0, "No product info found.");
                                }

                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {

                                Log.d(TAG, "onProductDetailsResponse Play store is disconnected or unavailable. Will auto reconnect. code " + billingResult.getResponseCode());
                                // The failure is reported before reconnecting, so the game stops
                                // waiting; the player has to start the purchase again.
                                onPaymentFailed(0, "Store is not available. Try again later.");
                                connectToPlayStore(false);

                            } else {
                                // Handle any other error responses.
                                Log.e(TAG, "buy queryProductDetailsAsync failed with code: " + billingResult.getResponseCode());
                                onPaymentFailed(0, "Failed to get product info.");
                            }
                        }

                    }
            );
        }
        return ;
    }

    /**
     * The flag is set before the flow launches and is cleared here only when the launch itself
     * fails; after a successful launch the result arrives in purchasesUpdatedListener.
     */
    public void callStoreToBuy(ProductDetails productDetails, String developerPayload) {
        Log.d(TAG, "Call api to buy item : " + productDetails.getProductId());
        isInMiddleOfPurchasing = true;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails )
                        .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .setObfuscatedAccountId(developerPayload)
                .build();

        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(mainActivity, billingFlowParams);

        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Call purchase error code : " + billingResult.getResponseCode());
            isInMiddleOfPurchasing = false;
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ) {
                Log.d(TAG, "callStoreToBuy Play store is disconnected or unavailable. Will auto reconnect. code " +
                        billingResult.getResponseCode());
                onPaymentFailed(0, "Store is not available. Try again later.");
                connectToPlayStore(false);
            }else {
                // A failure that is not a connection failure is reported with a null message,
                // which becomes a literal null argument in the script call.
                onPaymentFailed(0, null);
            }
        }
    }



    // when the player comes back from Google Play store, just query existing purchase
    public void onResume() {
        Log.d(TAG, "onResume");

        // This runs only when no purchase flow is open, so a result on its way through
        // purchasesUpdatedListener is not also delivered by the query.
        if( !isInMiddleOfPurchasing ){
            startQueryExistingPurchase();
        }
    }

    /**
     * Any exception from starting the query is logged and swallowed, so callers on the resume and
     * connect paths never see it.
     */
    public void startQueryExistingPurchase()
    {
        try{
            Log.d(TAG, "Play Store startQueryPurchaseAsync");
            startQueryPurchaseAsync();
        } catch(IllegalStateException e) {
            e.printStackTrace();
            Log.w(TAG, "Play Store startQueryPurchaseAsync exception: " + e.toString());
        } catch(Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Play Store startQueryPurchaseAsync exception: " + e.toString());
        }
        return ;
    }

    /**
     * Both live results and recovered purchases from the query come through here; only PURCHASED
     * ones go on to delivery.
     */
    public void handlePurchase(boolean isLivePurchase, Purchase pur) {
        Log.d(TAG, "handlePurchase will process and verify. isLivePurchase "+isLivePurchase);

        // The purchase must be in PURCHASED state, meaning that payment has been received. PENDING purchases
        // can only be redeemed once they transition to PURCHASED.
        if(pur.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
            Log.d(TAG, "Purchase is NOT in PURCHASED state. Will return.");
            return ;
        }


        // Only the first product id is used, since each purchase here is started for a single
        // product.
        String productId  = pur.getProducts().get(0);
        String orderId = pur.getOrderId();
        String token = pur.getPurchaseToken();
        String obfuscatedAccountId = pur.getAccountIdentifiers().getObfuscatedAccountId();
        //Purchase JSON representation.
        String original_json_str = pur.getOriginalJson();

        // The purchase JSON is turned into bytes with the platform default charset, then
        // Base64-encoded with NO_WRAP so that no line breaks appear in the script string.
        String receipt = Base64.encodeToString(original_json_str.getBytes(), Base64.NO_WRAP);

        try {
            //The Base64 receipt may contain characters that must be URL-encoded.
            receipt = URLEncoder.encode(receipt, "UTF-8") ;
            deliverProductToPlayer(isLivePurchase, productId, orderId, token, obfuscatedAccountId, receipt);
        }
        catch(Exception e) {
            Log.e(TAG, "Exception when trying to verify and provide product: " + e.toString());
            // Failing here does not clear isInMiddleOfPurchasing, and the purchase stays
            // unconsumed, so a later purchase query can deliver it again.
            onPaymentFailed(0, null);
        }
    }

    /**
     * Always returns true. Success is reported only to JavaScript, and the purchase stays owned
     * until onOrderFullfilled consumes it with the token passed here.
     */
    public boolean deliverProductToPlayer(boolean isLivePurchase, String productId, String orderId, String token, String obfuscatedAccountId, String receipt ) {
        String callJs;

        String needSendToServerStr = "false";
        if(isLivePurchase) {
            needSendToServerStr = "true";
        }

        Log.d(TAG, "deliverProductToPlayer -- isLivePurchase : " + isLivePurchase);
        // Arguments go in a fixed order: needSendToServer, orderId, token, account id, productId
        // and receipt. Each string is escaped before it is put inside double quotes, so a quote in
        // any value cannot end the literal early.
        callJs = "GJSupport_OnPurchaseSucceed(" + needSendToServerStr + ",\"" + escapeJsString(orderId) + "\",\"" + escapeJsString(token) + "\",\"" + escapeJsString(obfuscatedAccountId) + "\",\"" + escapeJsString(productId) + "\",\""+ escapeJsString(receipt) + "\")";
        callJsEvlStringInOpenGLThread(callJs);

        return true;
    }




    /**
     * Code 100 marks a user cancel and every other path uses 0; a message becomes an escaped
     * quoted string, so "Purchase is pending. Check again later." is passed with its quotes and
     * null is passed as a bare null.
     */
    public void onPaymentFailed(int errorCode, String errorMsg) {
        String callJs;
        if(errorMsg != null){
            errorMsg = "\""+escapeJsString(errorMsg)+"\"";
        }else{
            errorMsg = "null";
        }
        callJs = "GJSupport_OnPurchaseFailed("+errorCode+","+errorMsg+")";
        callJsEvlStringInOpenGLThread(callJs);
    }

    /**
     * The dialog stays up until the consume response hides it; runOnUiThread runs the body at once
     * when it is already on the UI thread.
     */
    public void onOrderFullfilled(final String googPurchaseToken) {

        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                showHideProgressDialog(true, "Please wait", "Processing order...");
                try {
                    Log.d(TAG, "onOrderFullfilled: " + googPurchaseToken);
                    startConsumeAsync(googPurchaseToken);
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                    Log.w(TAG, "Google Billing consume  warning: " + e.toString());
                } catch(Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "Google Billing consume exception: " + e.toString());
                }
            }
        });

    }

    /**
     * Only the flag is cleared; the purchase stays unconsumed, so the next purchase query, on
     * resume or reconnect, finds it as PURCHASED and delivers it again.
     */
    public void onOrderVerifyFailed(final String orderToken) {

        Log.d(TAG, "onOrderVerifyFailed: " + orderToken);

        // allow for user to click on play store
        // consume will be handled later by auto recovery process.
        isInMiddleOfPurchasing = false;

    }

    /**
     * Consuming removes ownership of the product, which lets the same product be bought again;
     * until then a new attempt ends with ITEM_ALREADY_OWNED.
     */
    public void startConsumeAsync(String purchaseToken) {
        Log.d(TAG, "startConsumeAsync: " + purchaseToken);
        // Consume the purchase
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // Every outcome clears the flag and hides the dialog; when consume fails, the
                // purchase remains owned and a later purchase query re-delivers it.
                isInMiddleOfPurchasing = false;
                showHideProgressDialog(false, null, null);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                    // process was successfully and item was removed from user's inventory.
                    Log.d(TAG, "Google Billing consume succeeded.");

                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mainActivity, "Order process succeeded.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                        || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    Log.e(TAG, "onConsumeResponse Play store is disconnected or unavailable. Will auto reconnect. code " +
                            billingResult.getResponseCode());
                    connectToPlayStore(false);
                }
                else {
                    Log.e(TAG, "Google Billing consume failed with code: " + billingResult.getResponseCode());
                }
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' || c == '\'') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The script is evaluated on the GL thread, where the Cocos2d-x JavaScript engine runs, and
     * never on the billing callback thread.
     */
    public void callJsEvlStringInOpenGLThread(final String jsString) {
        mainActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(jsString);
            }
        });
    }

    public boolean isSubscriptionProduct(String productId){
        return false;
    }

    /**
     * Receives the result of each billing flow that callStoreToBuy launches. Every branch except a
     * PURCHASED item clears isInMiddleOfPurchasing, and a PURCHASED item keeps it set until
     * consume completes or verification fails.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            /// Purchase is completed.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                        // Live purchases pass true, so JavaScript is told to send the receipt to
                        // its server for verification.
                        handlePurchase(true, purchase);
                    }else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                        //This indicates that the payment is still processing.
                        Log.d(TAG, "Purchase is pending. Will process later.");
                        isInMiddleOfPurchasing = false;
                        // A pending payment is reported as a failure with a message, and the later
                        // PURCHASED state is picked up by a purchase query.
                        onPaymentFailed(0, "Purchase is pending. Check again later.");
                    }else{
                        // receive UNSPECIFIED_STATE, please retry
                        isInMiddleOfPurchasing = false;
                        onPaymentFailed(0, null);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                Log.d(TAG, "Purchase canceled by user: " + billingResult.getDebugMessage());
                isInMiddleOfPurchasing = false;
                onPaymentFailed(100, null);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                Log.d(TAG, "Play store is disconnected or unavailable. Will auto reconnect. code " + billingResult.getResponseCode());
                isInMiddleOfPurchasing = false;
                onPaymentFailed(0, "Store is not available. Try again later.");
                connectToPlayStore(false);
            } else {
                // Handle any other error codes.
                isInMiddleOfPurchasing = false;
                Log.e(TAG, "Purchase failed with code: " + billingResult.getResponseCode());
                // An earlier order for this product was never consumed. The dialog opens and a
                // purchase query re-delivers that order with isLivePurchase false, and the query
                // response then closes the dialog.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                    Log.d(TAG, "Query already owned item and will consume if needed.");
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            showHideProgressDialog(true, "Processing", "Working on previously uncompleted order. Try again later.");
                            startQueryPurchaseAsync();
                        }
                    });
                } else {
                    onPaymentFailed(0, null);
                }
            }
        }
    };

}

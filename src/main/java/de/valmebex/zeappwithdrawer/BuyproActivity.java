/*
 * Lets the user buy the one-time in-app product for the pro version through the Play Billing
 * library. onCreate builds the billing client and starts its connection; once setup succeeds,
 * isBillingSetup is set and the product details are queried into mProductDetails. The buy button
 * launches the purchase flow from those details. The purchases listener acknowledges new
 * purchases, stores the premium flag in preferences and closes the activity. The price shown on
 * screen is read from a static field of MainActivity, not from the queried details.
 */
package de.valmebex.zeappwithdrawer;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

public class BuyproActivity extends AppCompatActivity {

    static final String TAG="ZEapp";
    /**
     * Product id sent in checkProducts as an INAPP product; the details returned for it are what
     * buyPro passes to the billing flow.
     */
    static final String SKU_PRO_VERSION="zeapp_pro";

    String mPrice;
    private ProductDetails mProductDetails;
    private BillingClient billingClient;

    /**
     * Set only in onBillingSetupFinished after an OK result; while it is false, buyPro shows a
     * toast instead of launching the flow.
     */
    boolean isBillingSetup=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buypro);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.buypro_activity_header);
        }
        //BillingClient zum starten
        billingSetup();

        //SetOnclickListener
        Button buybutton = findViewById(R.id.button_buy_pro);
        buybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyPro();
            }
        });

        TextView priceView=findViewById(R.id.pro_price);
        // The price text is whatever MainActivity last stored in its static mPrice, so this screen
        // relies on MainActivity having filled it.
        priceView.setText(MainActivity.mPrice);
    }


    //Billing für Details
    private void billingSetup() {
        //purchasesUpdatedListener für das Ende des Kaufprocess
        PurchasesUpdatedListener purchasesUpdatedListener =
                (billingResult, purchases) -> {
                    Log.d("billing", billingResult.toString());
                    // Only an OK result with a non-null list is treated as a purchase; every other
                    // code, including the user cancelling, takes the else branch and shows the
                    // failure toast.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        boolean isPurchased = false;
                        for (Purchase purchase : purchases) {
                            // Because pending purchases are enabled on the client, a purchase may
                            // arrive in a pending state; only entries in the PURCHASED state grant
                            // premium here.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                isPurchased = true;
                                // Play refunds purchases that are never acknowledged, so each new
                                // purchase is acknowledged once; the response listener only logs
                                // the result.
                                if (!purchase.isAcknowledged()) {
                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            Log.d("billing","purchase acknowledged");
                                        }
                                    };
                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                }
                                else {
                                    Log.d("billing","purchase already acknowledged");
                                }
                            }
                        }

                        // updatePreference calls finish(), so the success toast is shown while the
                        // activity is closing, using this activity as its context.
                        if (isPurchased) {
                            updatePreference();
                            Toast.makeText(this, R.string.buy_successful, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.d("billing","Error purchasing: "+String.valueOf(billingResult));
                        Toast.makeText(this, R.string.buy_failed, Toast.LENGTH_LONG).show();
                    }
                };


        //BillingClient starten
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.d("Billing","Billing ready!");

                    // The product query is started only here, because the client cannot serve
                    // requests before the connection succeeds.
                    isBillingSetup=true;
                    checkProducts();


                }
                else{
                    Log.d("Billing","Billing Setup failed!");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Billing", "Billing Service Disconnected.");
                //hier noch billingClient starten
                try{
                    // Passing this reuses the same listener, so a successful reconnection sets
                    // isBillingSetup again and queries the product again.
                    billingClient.startConnection(this);
                }
                catch (Exception e){
                    Log.d("billing",e.toString());
                }


            }
        });
    }

    public void checkProducts() {
        // Query for the in-app product details.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(SKU_PRO_VERSION)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Runs asynchronously after the connection is ready. The loop keeps the last entry, which
        // is the pro product since only one id was requested. If the list is empty,
        // mProductDetails keeps its previous value, which starts as null.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            Log.d("Billing","queryDetails done");
            Log.d("Billing",productDetailsList.toString());
            for (ProductDetails productDetails : productDetailsList) {
                mProductDetails = productDetails;
                Log.d("Billing", "for loop: " + productDetails.getProductId());
            }


        });

    }

    private void setTextView() {
        TextView priceView=findViewById(R.id.pro_price);
        priceView.setText(this.mPrice);
    }


    private void buyPro() {

        if (isBillingSetup){
            // The flow is built from mProductDetails as set by the checkProducts callback.
            // isBillingSetup becomes true before that query is even started.
            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                    .setProductDetails(mProductDetails)
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                                    .build();

            // Launch the billing flow
            billingClient.launchBillingFlow(this, billingFlowParams);
            Log.d("billing","Billing flow started");
        }else {
            Toast.makeText(getApplicationContext(),R.string.buy_not_possible, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up arrow enabled in onCreate is handled like the back button.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists true under "pref_is_premium" and also sets isPremium on the ZEPreferences object
     * just created, then closes this activity so the user returns to the previous screen.
     */
    void updatePreference(){
        ZEPreferences preferences=new ZEPreferences(this);
        preferences.updatePreferenceBoolean("pref_is_premium",true);
        preferences.isPremium=true;

        finish();

    }
}

/*
 * Sells coin packs through in-app billing and reports each confirmed purchase to a server.
 * onCreate creates and initializes the shared BillingProcessor. Each buyCoin button handler
 * consumes its product ID, then starts a purchase flow whose result comes back through
 * onActivityResult into the processor. When the processor reports a purchase, onProductPurchased
 * checks that the product is among the owned products, maps its ID to a coin count and calls
 * postPurchase. postPurchase POSTs the device ID and count as JSON and shows the reply in a
 * dialog; the processor is released in onDestroy.
 */
package com.lorvefen.sifresizbegeni;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BuyCoinActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Billing processor shared by the buy handlers, the activity-result hook and onDestroy; it
     * stays null until onCreate assigns it.
     */
    BillingProcessor bp;
    /**
     * Wait dialog created by postPurchase and dismissed by whichever network callback fires.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_coin);
        // The processor reports back to this activity through the IBillingHandler callbacks below;
        // its license key is read from the application_base64 string resource.
        bp = BillingProcessor.newBillingProcessor(getApplicationContext(),getString(R.string.application_base64),"YOUR_MERCHANT_ID",this);
        bp.initialize();

        ImageView addCoinBackButton = findViewById(R.id.addCoinBackButton);
        addCoinBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Click handler; the view argument is not used. Consuming first clears any earlier ownership
     * of this product so it can be bought again, and purchase then opens the billing UI. This ID
     * has no underscore, unlike the others, and must match the switch in onProductPurchased
     * exactly.
     */
    public void buyCoin250(View view){
        bp.consumePurchase("coin250");
        bp.purchase(this,"coin250");
    }
    /**
     * Same consume-then-purchase order as buyCoin250, for coin_500; every handler below repeats it
     * with its own product ID.
     */
    public void buyCoin500(View view){
        bp.consumePurchase("coin_500");
        bp.purchase(this,"coin_500");
    }
    public void buyCoin1000(View view){
        bp.consumePurchase("coin_1000");
        bp.purchase(this,"coin_1000");
    }
    public void buyCoin2000(View view){
        bp.consumePurchase("coin_2000");
        bp.purchase(this,"coin_2000");
    }
    public void buyCoin3500(View view){
        bp.consumePurchase("coin_3500");
        bp.purchase(this,"coin_3500");
    }
    public void buyCoin5000(View view){
        bp.consumePurchase("coin_5000");
        bp.purchase(this,"coin_5000");
    }
    public void buyCoin10000(View view){
        bp.consumePurchase("coin_10000");
        bp.purchase(this,"coin_10000");
    }
    public void buyCoin20000(View view){
        bp.consumePurchase("coin_20000");
        bp.purchase(this,"coin_20000");
    }

    /**
     * Sends the count as a string, e.g. "500" for coin_500, together with the device's ANDROID_ID,
     * as the JSON body {"device_id": ..., "count": ...}. Each call builds a new request queue.
     */
    public void postPurchase(String count){
        progressDialog = new ProgressDialog(BuyCoinActivity.this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();

        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        RequestQueue queue = Volley.newRequestQueue(this);
        Map<String, String> post = new HashMap<>();
        post.put("device_id",androidId);
        post.put("count",count);
        JSONObject jsonObject = new JSONObject(post);

        // On success the dialog shows the raw response JSON text; on failure it shows the generic
        // network error. Either dialog is non-cancelable, and its OK button also finishes the
        // activity.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,"http://api.example/appApi/SavePurchase?postTag=YOUR_POST_TAG",
                jsonObject, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(BuyCoinActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(response.toString());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.okey),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog alert=builder.create();
                alert.show();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(BuyCoinActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setMessage(getString(R.string.error_network));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.okey),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog alert=builder.create();
                alert.show();
            }
        });

        // add the request object to the queue to be executed
        queue.add(req);
    }

    @Override
    public void onProductPurchased(@NonNull String productId, TransactionDetails details) {
        // Reloads owned purchases from the store so the ownership check below reads a current
        // list.
        bp.loadOwnedPurchasesFromGoogle();
        bp.listOwnedProducts();

        StringBuilder products = new StringBuilder();
        for(String sku : bp.listOwnedProducts()) products.append(sku).append(" ");

        // Case-insensitive substring test on the space-joined SKUs: owned "coin_1000 coin_500 "
        // contains "coin_500". The test also passes when the ID is only part of another owned SKU,
        // such as "coin_500" inside "coin_5000".
        if (String.valueOf(products).toLowerCase().contains(productId.toLowerCase())){
            // Each known product ID maps to the coin count in its name; an unlisted ID falls
            // through and no request is sent.
            switch(productId){
                case "coin250":
                    postPurchase("250");
                    finish();
                    break;
                case "coin_500":
                    postPurchase("500");
                    finish();
                    break;
                case "coin_1000":
                    postPurchase("1000");
                    finish();
                    break;
                case "coin_2000":
                    postPurchase("2000");
                    finish();
                    break;
                case "coin_3500":
                    postPurchase("3500");
                    finish();
                    break;
                case "coin_5000":
                    postPurchase("5000");
                    finish();
                    break;
                case "coin_10000":
                    postPurchase("10000");
                    finish();
                    break;
                case "coin_20000":
                    postPurchase("20000");
                    finish();
                    break;
            }

        }
    }

    /**
     * For any billing error code, a long toast is shown and the screen is closed.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor gets first claim on the billing flow's result; only results it does not
        // handle reach the default implementation.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection opened in onCreate; the null check skips this when bp
        // was never assigned.
        if (bp != null)
            bp.release();

        super.onDestroy();
    }
}

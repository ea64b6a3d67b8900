/*
 * Shows the subscription offers of one Play product, lets the user buy the selected offer, and
 * sends each purchase to a server that answers with a new expiry. onCreate builds the views, a
 * single-thread executor and a BillingClient, then connects. Once the connection is OK,
 * unacknowledged purchases are acknowledged and the product's offers are loaded into listSubs.
 * Pressing the subscribe button stores the selected entry in ms and launches the billing flow; the
 * result arrives in purchasesUpdatedListener, which acknowledges the purchase and passes it to
 * extendExpiry. The billing and HTTP callbacks change the screen only by sending numbered messages
 * to SubscriptionHandler. On server success the expiry is saved and the activity finishes with an
 * "updated" result.
 */
package com.wireguard.mega.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.wireguard.android.R;
import com.wireguard.mega.adapter.AdapterSubs;
import com.wireguard.mega.config.Domain;
import com.wireguard.mega.model.ModelSubs;
import com.wireguard.mega.model.PurchaseData;
import com.wireguard.mega.redirect.vo.SubsApplyVo;
import com.wireguard.mega.util.AlertDialogUtil;
import com.wireguard.mega.util.JPreferenceUtil;
import com.wireguard.mega.util.OkHttpUtil;
import com.wireguard.mega.util.ReportUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The handler field is built while the activity object is constructed, so it binds to the looper
 * of the thread that creates the activity, which for an activity is the main thread.
 */
class SubsActivityJava extends AppCompatActivity {

    /**
     * Becomes true only in the message 400 dialog, just before it is put in the result intent and
     * the activity finishes.
     */
    private boolean updated = false;
    /**
     * One list instance is shared three ways: the product-details callback clears and refills it,
     * AdapterSubs renders it, and doPaySubs scans it for the selected row. Because the adapter
     * holds this same instance, a refill shows once message 202 calls notifyDataSetChanged.
     */
    private List<ModelSubs> listSubs = new ArrayList<>();
    private AdapterSubs adapterSubs;
    private ListView listViewSubs;
    private BillingClient billingClient;
    private ProgressBar subsProgress;
    /**
     * The offer picked at the last button press. handlePurchase reads its days, currency and
     * price, so a purchase that arrives while this is null is acknowledged but never sent to the
     * server.
     */
    private ModelSubs ms = null;
    /**
     * With a single worker, the connection, purchase-query and product-query tasks run one at a
     * time in the order they are submitted. onDestroy shuts it down.
     */
    private ExecutorService executorService;

    /**
     * Registered on the BillingClient in onCreate. It receives the outcome of the flow started in
     * launchPurchaseFlow, while the launch call itself only reports whether the flow could start.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // 申请购买成功
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                // Each purchase in an OK result is acknowledged if needed and sent to the server.
                // An OK result with a null list shows no dialog and is only reported.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else {
                    // No message is sent here, so the user sees nothing for this case.
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY2_NULL");
                }


            }
            // 用户取消了申请
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

                // Message 301 shows the purchase-cancelled dialog.
                handler.sendMessage(handler.obtainMessage(301, null));
                ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY2_USER_CANCEL");


            }
            // 其他错误
            else {
                // Response code 12 gets its own dialog, message 403, which shows the
                // cannot-use-Play-Store text. Any other failure shows the generic unknown-error
                // dialog, message 300.
                if (billingResult.getResponseCode() == 12) {
                    handler.sendMessage(handler.obtainMessage(403, null));
                } else {
                    handler.sendMessage(handler.obtainMessage(300, null));
                }
                // The raw response code goes with the report so the failure can be told apart
                // later.
                ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY2_UNKNOWN_ERROR", billingResult.getResponseCode());
            }
        }
    };

    //确认购买订阅回调
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        // Shared by ackSubs and handlePurchase. Success is only reported. A failure shows a
        // dialog: code 12 maps to message 403 and any other code to 303, the unavailable dialog.
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult ackPurchaseResult) {
            try {
                if (ackPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "ACK_SUCCESS");
                } else {

                    if (ackPurchaseResult.getResponseCode() == 12) {
                        handler.sendMessage(handler.obtainMessage(403, null));
                    } else {
                        handler.sendMessage(handler.obtainMessage(303, null));
                    }
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "ACK_ERROR", ackPurchaseResult.getResponseCode());
                }
            } catch (Exception e) {
                // An exception thrown while reporting or sending the message is caught here and
                // reported again with the same code, rather than being passed back to the billing
                // library.
                ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "ACK_ERROR", ackPurchaseResult.getResponseCode());
                e.printStackTrace();
            }

        }
    };


    /**
     * 静态内部类将 Handler 声明为静态，以避免潜在的内存泄漏
     */
    private static class SubscriptionHandler extends Handler {

        /**
         * A weak reference lets a queued message avoid keeping a finished activity alive. Messages
         * that arrive after the activity is collected are dropped by the null check below.
         */
        private final WeakReference<SubsActivityJava> activityWeakReference;

        SubscriptionHandler(SubsActivityJava activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Resolved once per message. If it is null, the whole switch is skipped.
            SubsActivityJava activity = activityWeakReference.get();
            if (activity != null) {
                // The message codes are: 100 and 101 show or hide the progress bar; 202 redraws
                // the list; 200 through 303 are the query and purchase failure dialogs; 400
                // through 403 are the server results and the Play Store error. Codes not listed
                // are ignored.
                switch (msg.what) {
                    case 100:
                        // subsProgress is assigned in initView, which runs in onCreate before any
                        // billing call can send a message.
                        activity.subsProgress.setVisibility(View.VISIBLE);
                        break;
                    case 101:
                        activity.subsProgress.setVisibility(View.INVISIBLE);
                        break;
                    case 202:
                        // listSubs was refilled in place, so notifying the adapter is enough to
                        // show the new offers.
                        activity.adapterSubs.notifyDataSetChanged();
                        break;
                    case 200: {
                        // Sent when the product query itself fails with a code other than 12.
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_subs_query_fail),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    // Same text as case 200 but with the note title. It is sent when the query
                    // succeeded but found no product or no offers.
                    case 201: {
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_note),
                                activity.getString(R.string.pop_msg_subs_query_fail),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 300: {
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_subs_buy_unknown),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 302:
                    // Message 302 comes from pressing the button with no selection, or from a
                    // timeout, disconnect or unavailable code when launching the flow. Message 303
                    // comes from failed setup, purchase query or acknowledgement. Both show the
                    // unavailable dialog.
                    case 303: {
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_subs_buy_unavailable),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 301: {
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_subs_buy_cancel),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 400: {
                        // msg.obj is the int that extendExpiry derived from the server's
                        // expiration, boxed by obtainMessage.
                        Integer expiration = (Integer) msg.obj;
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_note),
                                activity.getString(R.string.toast_apply_subs),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The expiry is saved under "expire" and "min" is reset to
                                        // 0 only when the OK button is clicked, just before the
                                        // result is returned.
                                        JPreferenceUtil.saveInt(activity, "expire", expiration);
                                        JPreferenceUtil.saveInt(activity, "min", 0);
                                        activity.updated = true;
                                        Intent intent = new Intent();
                                        intent.putExtra("updated", activity.updated);
                                        // The "updated" extra is always true here because the
                                        // flag is set just above.
                                        activity.setResult(RESULT_OK, intent);
                                        // Closes the purchase screen, so the caller receives
                                        // RESULT_OK together with the updated extra.
                                        activity.finish();
                                    }
                                }
                        );
                    }
                    break;
                    case 401: {
                        // The text is the "message" field of the server's failure body, shown as
                        // the dialog body.
                        String msg1 = (String) msg.obj;
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                msg1,
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 402: {
                        // Sent for every transport error from the server call, whatever the result
                        // string holds.
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_blocked),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                    case 403: {
                        AlertDialogUtil.alertDialog(
                                activity,
                                activity.getString(R.string.pop_title_error),
                                activity.getString(R.string.pop_msg_cannot_play_store),
                                activity.getString(R.string.pop_btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                }

            }
        }
    }

    /**
     * As a field initializer, this runs before onCreate, so every callback set up later can post
     * to it.
     */
    private final SubscriptionHandler handler = new SubscriptionHandler(this);


    private void initView() {


        ImageView ivBack;

        ivBack = findViewById(R.id.ivBack);

        // On touch down the back image switches to its pressed form; on touch up it switches back
        // and the activity finishes. Both steps run only where SDK_INT is at least M, the level at
        // which getDrawable(int) is called.
        ivBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward_press));
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward));
                        finish();
                    }
                }


                // Returning true consumes every touch event, so the view's own click handling does
                // not run.
                return true;
            }
        });


        TextView tvEmail;


        tvEmail = findViewById(R.id.tvEmail);

        // Shows the email stored in preferences, or an empty string if none was saved. The same
        // key is read again in extendExpiry.
        tvEmail.setText(JPreferenceUtil.getString(this, "email", ""));


        subsProgress = findViewById(R.id.prg_subs);

        // The adapter is given listSubs itself, not a copy made here, so later in-place changes
        // appear after notifyDataSetChanged.
        adapterSubs = new AdapterSubs(this, listSubs);

        listViewSubs = findViewById(R.id.tab_subs_list);
        listViewSubs.setAdapter(adapterSubs);
        listViewSubs.setSelector(R.drawable.selector_listview);

        TextView tvSubs;

        tvSubs = findViewById(R.id.tvSubs);
        // Press and release swap the button background. The release also starts the purchase for
        // whichever row is selected at that moment.
        tvSubs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    tvSubs.setBackgroundResource(R.drawable.btn_login_press);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    tvSubs.setBackgroundResource(R.drawable.btn_login);

                    // doPaySubs reads listSubs now. Before the product query has filled it, and
                    // with nothing chosen earlier, it finds no selection and shows the unavailable
                    // dialog.
                    doPaySubs();

                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "CLICK_BTN");
                }
                return true;
            }
        });


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription);

        // 获取 ActionBar 以显示返回按钮
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Creates subsProgress and the adapter that the handler's messages 100, 101 and 202 later
        // use.
        initView();

        // 初始化 ExecutorService
        executorService = Executors.newSingleThreadExecutor();

        // Purchase results from launchBillingFlow are delivered to purchasesUpdatedListener, which
        // is set here. The client is built before setupBillingClient uses it.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        //连接服务
        setupBillingClient();

        // Reports page entry once per onCreate, including any re-creation of the activity.
        ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "ENTER_PAGE");

    }

    /**
     * Connect local users to Google Play services. 连接本地用户到 Google Play服务
     */
    private void setupBillingClient() {
        // Shows the progress bar. Message 101 hides it when setup fails, when the service
        // disconnects, or when the product query answers.
        handler.sendMessage(handler.obtainMessage(100, null));
        //Notify the client by a state listener that the billing system has been connected.
        //通过状态监听器通知计费系统已连接
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 在后台或子线程中执行的耗时操作
                billingClient.startConnection(new BillingClientStateListener() {
                    // On OK, the two follow-up queries are queued. On any other code, the progress
                    // is hidden and a dialog is shown, with code 12 mapped to 403 and any other
                    // code to 303.
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // 计费系统完成启动
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // 此处可以使用该客户端
                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_CALLED");
                            // ackSubs and querySubs only submit tasks, so the purchase query is
                            // started before the product query on the single executor thread. Each
                            // answer comes back through its own listener.
                            ackSubs();
                            querySubs();
                        } else {
                            handler.sendMessage(handler.obtainMessage(101, null));
                            if (billingResult.getResponseCode() == 12) {
                                handler.sendMessage(handler.obtainMessage(403, null));
                            } else {
                                handler.sendMessage(handler.obtainMessage(303, null));
                            }
                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BILLING_NOT_OK", billingResult.getResponseCode());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // Only hides the progress and reports the event; no reconnection is
                        // attempted here.
                        handler.sendMessage(handler.obtainMessage(101, null));
                        ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BILLING_NOT_CONNECTED");
                    }
                });
            }
        });

    }

    /**
     * 查询所有订阅，确认用户已购买但尚未确认的订阅
     */
    private void ackSubs() {
        // Finds subscriptions that are in the PURCHASED state but not yet acknowledged and
        // acknowledges them. Pending purchases are skipped by the state check.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // SkuType.SUBS limits the query to subscriptions, so one-time products are not
                // returned.
                billingClient.queryPurchasesAsync(
                        BillingClient.SkuType.SUBS,  //订阅
                        new PurchasesResponseListener() {
                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                                //响应码是OK
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    //从获取到的当前用户下所有订阅 筛选出经已购买的订阅
                                    for (Purchase purchase : purchases) {
                                        //Confirm purchase
                                        //If purchase is in purchase State (as opposed to pending State) and has not been acknowledged,
                                        //The purchase needs to be confirmed

                                        //确认采购 若采购处于购买状态(与待购状态相反)，且未获确认，
                                        //则需要确认采购
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                                                !purchase.isAcknowledged()) {
                                            // The token identifies the purchase to acknowledge.
                                            // Failures go to the shared listener and show the same
                                            // dialogs as in handlePurchase. Purchases found here
                                            // are not sent to extendExpiry.
                                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            //确认订阅
                                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                        }
                                    }
                                } else {
                                    if (billingResult.getResponseCode() == 12) {
                                        handler.sendMessage(handler.obtainMessage(403, null));
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(303, null));
                                    }
                                    // This report key is the same one used when the product query
                                    // returns no product.
                                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_EMPTY_PRODUCT");
                                }
                            }
                        }
                );
            }
        });


    }

    /**
     * 查询可用的订阅
     * Querying available subscriptions.
     */
    private void querySubs() {
        // Requests details for one fixed subscription product id. Each offer of that product
        // becomes one list row.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // 在后台或子线程中执行的耗时操作
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(
                                        ImmutableList.of(
                                                QueryProductDetailsParams.Product.newBuilder()
                                                        .setProductId("mf_rd_subscription_2u_monthly")
                                                        .setProductType(BillingClient.ProductType.SUBS)
                                                        .build()))
                                .build();

                // The answer arrives in the listener below, which fills listSubs before asking the
                // handler to redraw.
                billingClient.queryProductDetailsAsync(
                        queryProductDetailsParams,
                        new ProductDetailsResponseListener() {
                            public void onProductDetailsResponse(BillingResult billingResult,
                                                                 List<ProductDetails> productDetailsList) {
                                // The progress is hidden before the result is checked, so it stops
                                // in every branch.
                                handler.sendMessage(handler.obtainMessage(101, null));
                                // check billingResult
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // 非空判断
                                    if (!productDetailsList.isEmpty()) {
                                        // Only the first product is used, since only one id was
                                        // requested.
                                        ProductDetails productDetails = productDetailsList.get(0);
                                        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
                                        // A product with no offers shows the note dialog (201),
                                        // and listSubs keeps its previous contents.
                                        if (offerDetailsList.isEmpty()) {
                                            handler.sendMessage(handler.obtainMessage(201, null));
                                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_EMPTY_OFFER");
                                        } else {
                                            // 遍历所有 SubscriptionOfferDetails
                                            listSubs.clear();
                                            // The loop index i is passed into each ModelSubs with
                                            // its offer, so an entry still knows its position in
                                            // the library's offer order after sorting.
                                            for (int i = 0; i < offerDetailsList.size(); i++) {
                                                ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails =
                                                        offerDetailsList.get(i);
                                                ModelSubs modelSubs =
                                                        new ModelSubs(productDetails, subscriptionOfferDetails, i);
                                                listSubs.add(modelSubs);
                                            }

                                            // Rows are sorted by the number in their base plan id,
                                            // smallest first, before message 202 redraws them.
                                            sortModelSubsList(listSubs);
                                            handler.sendMessage(handler.obtainMessage(202, null));
                                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_FULL_DETAILS");
                                        }

                                    } else {
                                        handler.sendMessage(handler.obtainMessage(201, null));
                                        ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_EMPTY_PRODUCT");
                                    }
                                } else {
                                    if (billingResult.getResponseCode() == 12) {
                                        handler.sendMessage(handler.obtainMessage(403, null));
                                    } else {
                                        handler.sendMessage(handler.obtainMessage(200, null));
                                    }
                                    // The report carries the raw code in both the code-12 case and
                                    // the generic case.
                                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "QUERY_ERROR", billingResult.getResponseCode());

                                }

                            }
                        }
                );
            }
        });
    }


    /**
     * 取列表中选中的订阅并启动购买流程
     */
    private void doPaySubs() {
        try {
            // Takes the first entry marked selected and stops. If no entry is selected, ms keeps
            // the value it held before this call.
            for (int i = 0; i < listSubs.size(); i++) {
                if (listSubs.get(i).isSelected()) {
                    ms = listSubs.get(i);
                    break;
                }
            }
            // Message 302 shows the unavailable dialog when no offer has been chosen.
            if (ms == null) {
                handler.sendMessage(handler.obtainMessage(302, null));
                ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "SELECT_NULL");
            } else {
                // getPd supplies the product, and getOfferDetails supplies the offer whose token
                // picks the base plan and offer to buy.
                launchPurchaseFlow(ms.getPd(), ms.getOfferDetails());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 发起购买订阅的流程
     *
     * @param productDetails      ProductDetails 对象
     * @param offerDetails        用户选择的 SubscriptionOfferDetails 对象
     */
    private void launchPurchaseFlow(ProductDetails productDetails, ProductDetails.SubscriptionOfferDetails offerDetails) {
        // 构建 ProductDetailsParams 对象
        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails) // 设置 ProductDetails
                        .setOfferToken(offerDetails.getOfferToken()) // 设置用户选择的 SubscriptionOfferDetails
                        .build();

        // 构建 BillingFlowParams 对象
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                        .build();

        // 启动计费流程
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

        // 处理计费流程的启动结果
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Only launch failures are handled here. Three service codes show the unavailable
            // dialog (302), a cancel shows 301, code 12 shows 403, and anything else shows the
            // unknown-error dialog (300).
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: // 服务超时
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: // 服务断开
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: // 服务不可用
                    handler.sendMessage(handler.obtainMessage(302, null));
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY_NO_SERVICE_NETWORK");
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    handler.sendMessage(handler.obtainMessage(301, null));
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY_USER_CANCEL");
                    break;
                default:
                    if (billingResult.getResponseCode() == 12) {
                        handler.sendMessage(handler.obtainMessage(403, null));
                    } else {
                        handler.sendMessage(handler.obtainMessage(300, null));
                    }
                    ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "BUY_UNKNOWN_ERROR", billingResult.getResponseCode());
                    break;
            }
        }
    }


    /**
     * 处理采购：确认未确认的购买，并向服务器申请延长有效期
     *
     * @param purchase
     */
    private void handlePurchase(Purchase purchase) {
        // Acknowledgement is requested first, but the server request below is sent without waiting
        // for its result.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            //确认订阅
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
        // The purchase token and order id are forwarded to the server so it can check the
        // purchase.
        String token = purchase.getPurchaseToken();
        // Only the first product id of the purchase is sent.
        String productId = purchase.getSkus().get(0);
        String orderId = purchase.getOrderId();
        // The auto-renew flag is passed as the purchase reports it at this moment.
        boolean autoRenewing = purchase.isAutoRenewing();

        // ms supplies the days, currency and price of the offer the user chose, so the server
        // receives the plan terms together with the token.
        if (ms != null) {
            extendExpiry(new PurchaseData(token, productId, orderId, autoRenewing, ms.getDays(), ms.getCurrency(), ms.getPrice()));
        }
    }


    /**
     * Posts a Gson-serialised SubsApplyVo, built from the stored email and the purchase data, to
     * the subscription-apply endpoint. The callbacks turn the answer into handler message 400, 401
     * or 402.
     */
    private void extendExpiry(PurchaseData purchaseData) {
        String email = JPreferenceUtil.getString(this, "email", "");
        OkHttpUtil.sendPostRequest(
                Domain.applySubs(this),
                new Gson().toJson(new SubsApplyVo(this, email, purchaseData
                ), SubsApplyVo.class),
                new OkHttpUtil.HttpCallback() {

                    @Override
                    public void onSuccess(String response) {
                        try {

                            // The success body must be an object with a "message" string and a
                            // "data" object holding a numeric "expiration". A missing key or wrong
                            // type throws and is caught below, so no dialog appears.
                            JSONObject jsonObject = new JSONObject(response);

                            String message = jsonObject.getString("message");

                            // The cast requires "data" to be a JSON object. A string or array
                            // there fails the cast and lands in the same catch.
                            JSONObject data = (JSONObject) jsonObject.get("data");

                            long expire = data.getLong("expiration");


                            // Divided by 1000 and narrowed to int so it can be stored with
                            // saveInt. For example, 1700000000000 becomes 1700000000, which fits
                            // in an int.
                            int expiration = (int) (expire / 1000);


                            // The int is boxed into msg.obj, and case 400 casts it back to
                            // Integer.
                            handler.sendMessage(handler.obtainMessage(400, expiration));

                            // Reported only after the message is queued, so a parse failure above
                            // skips both.
                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "VERIFY_SUCCESS");


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFail(String response) {


                        try {
                            // The failure body must also be JSON with a "message" field. Its text
                            // becomes the error dialog body through message 401.
                            JSONObject jsonObject = new JSONObject(response);

                            String message = jsonObject.getString("message");

                            handler.sendMessage(handler.obtainMessage(401, message));

                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "VERIFY_FAIL");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String result) {
                        try {
                            // Message 402 shows the blocked dialog for any transport error; the
                            // result string is not read.
                            handler.sendMessage(handler.obtainMessage(402, null));
                            ReportUtil.report(SubsActivityJava.this, "OP_SUBS_G", "VERIFY_ERROR");


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }

        );


    }


    /**
     * Sorts in place, so the list instance held by the adapter is reordered directly.
     */
    private void sortModelSubsList(List<ModelSubs> modelSubsList) {
        Collections.sort(modelSubsList, new Comparator<ModelSubs>() {

            // Compares with Integer.compare, which avoids the overflow that subtracting the two
            // day counts could cause.
            public int compare(ModelSubs m1, ModelSubs m2) {
                // 获取basePlanId中的天数
                int days1 = extractDays(m1.getBasepId());
                int days2 = extractDays(m2.getBasepId());
                // 比较天数，从小到大排序
                return Integer.compare(days1, days2);
            }

            // 从basePlanId中提取天数
            private int extractDays(String basePlanId) {
                // All non-digit runs are removed and the remaining digits are parsed. For example,
                // "p30d" gives 30 and "p7d" gives 7, so the 7 sorts first; "a1b2" joins to 12.
                if (basePlanId != null && !basePlanId.isEmpty()) {
                    String replaceAllRepet = "\\D+";//多个非数字
                    return Integer.parseInt(basePlanId.replaceAll(replaceAllRepet, ""));
                } else {
                    // A null or empty id counts as 0, so it sorts ahead of any id whose digits
                    // parse above 0.
                    return 0; // 如果basePlanId为null或空，返回0
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The superclass call comes first; then the executor is shut down.
        super.onDestroy();
        // 关闭 ExecutorService
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown stops the executor from accepting new tasks, but tasks already submitted
            // may still run.
            executorService.shutdown();
        }

    }


}

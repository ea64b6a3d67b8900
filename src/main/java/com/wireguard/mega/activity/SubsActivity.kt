/*
 * Runs a screen that sells Google Play subscription offers and, when no offer is picked, instead
 * asks a server to open a session and brings up a WireGuard tunnel. Almost every step ends by
 * posting a numeric message to SubscriptionHandler, which runs on the main thread, touches views
 * and dialogs, and starts the next step. In the normal order, onResume posts 3000, which leads to
 * startBilling, then setupBillingClient, then ackSubs and querySubs, and finally 202 fills the
 * list. A purchase goes through purchasesUpdatedListener, handlePurchase, the acknowledgement,
 * processSuccessfulAcknowledgement and extendExpiry, and then 400 saves the new expiry and
 * finishes the screen. The activity fields, the selected offer in ms, and Global.hasHardBuilt are
 * shared between these callbacks; the flag decides whether leaving the screen must first turn the
 * tunnel off.
 */
package com.wireguard.mega.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.google.gson.Gson
import com.wireguard.android.Application
import com.wireguard.android.R
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.mega.adapter.AdapterSubs
import com.wireguard.mega.config.Constant
import com.wireguard.mega.config.Domain
import com.wireguard.mega.config.Global
import com.wireguard.mega.model.KeyData
import com.wireguard.mega.model.ModelSubs
import com.wireguard.mega.model.PurchaseData
import com.wireguard.mega.redirect.vo.DisableIfaceVo
import com.wireguard.mega.redirect.vo.HardBuildVo
import com.wireguard.mega.redirect.vo.SubsApplyVo
import com.wireguard.mega.util.AlertDialogUtil
import com.wireguard.mega.util.JPreferenceUtil
import com.wireguard.mega.util.OkHttpUtil
import com.wireguard.mega.util.ReportUtil

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class SubsActivity : AppCompatActivity() {
    /**
     * Assigned only in hardBuild; enableIface and disableIface read its peer endpoint, so they
     * rely on hardBuild having run earlier in this instance.
     */
    private lateinit var kd: KeyData
    /**
     * Set to true only when the success dialog for message 400 is confirmed, and then returned to
     * the caller as the "updated" extra of the result intent.
     */
    internal var updated: Boolean = false
    /**
     * The offer that was selected when the pay button was pressed.
     * processSuccessfulAcknowledgement reads days, currency and price from it later; while it is
     * null, no purchase data is sent to the server.
     */
    private var ms: ModelSubs? = null
    /**
     * Rebuilt by each startBilling call, so every message 3000 replaces the client that ackSubs,
     * querySubs and the purchase flow use.
     */
    internal lateinit var billingClient: BillingClient
    private lateinit var context: Context
    private lateinit var adapterSubs: AdapterSubs
    private lateinit var subsProgress: ProgressBar
    /**
     * The adapter holds this same list instance, so querySubs must clear and refill it rather than
     * replace it, and then post 202 so the adapter redraws.
     */
    internal var listSubs = ArrayList<ModelSubs>()
    private lateinit var listViewSubs: ListView
    /**
     * A single worker runs the connection, acknowledgement and query tasks one at a time, in the
     * order they are submitted.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Only builds the views here; billing starts from onResume, so it also restarts each time the
     * screen returns to the foreground.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // 返回键显示与跳转
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The activity itself, used as the context for request bodies, endpoints and
        // VpnService.prepare.
        context = this

        // 设置视图
        initView()
    }

    /**
     * After shutdown the executor runs the tasks it already has but accepts no new ones.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (!executorService.isShutdown) {
            executorService.shutdown()
        }
    }

    /**
     * Leaving the screen while a hard-build session is open turns the tunnel off. That path also
     * notifies the server and finishes the screen through message 2001.
     */
    override fun onStop() {
        super.onStop()
        if (Global.hasHardBuilt) {
            setTunnelState(false)
        }
    }

    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it
     * uses the main looper and can update views for messages sent from billing or HTTP callback
     * threads. A weak reference keeps a queued message from holding a finished activity.
     */
    class SubscriptionHandler(activity: SubsActivity) : Handler() {
        private val activityWeakReference: WeakReference<SubsActivity> = WeakReference(activity)
        /**
         * Allows only one dialog at a time: each show helper returns early while this is set, and
         * their button callbacks clear it. A message that arrives while a dialog is open therefore
         * shows nothing.
         */
        private var alreadyDlg = false

        override fun handleMessage(msg: Message) {
            // Once the activity has been collected, the message is dropped.
            val activity = activityWeakReference.get() ?: return

            when (msg.what) {
                // Codes 100 and 101 show and hide the progress bar. doPaySubs ignores taps while
                // it is visible.
                100 -> {
                    // 显示Android进度条
                    activity.subsProgress.visibility = View.VISIBLE
                }
                101 -> {
                    // 隐藏Android进度条
                    activity.subsProgress.visibility = View.INVISIBLE
                }
                // Codes 200 and 201 use the retry dialog, whose second button runs hardBuild, and
                // hardBuild in most branches ends by restarting billing.
                200 -> {
                    // 数据查询失败
                    showDialogTry(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_subs_query_fail
                    ) {}
                }
                201 -> {
                    // 数据为空
                    showDialogTry(
                        activity,
                        R.string.pop_title_note,
                        R.string.pop_msg_subs_query_fail
                    ) {}
                }
                // Sent by querySubs after it has refilled and sorted listSubs.
                202 -> {
                    // 刷新
                    activity.adapterSubs.notifyDataSetChanged()
                }
                // Sent only when the server accepts enableIface.
                1000 -> {
                    // 硬编译成功, 打开有效会话
                    activity.setTunnelState(true)
                }
                // Sent when bringing the tunnel up throws. The flag check keeps a tunnel that this
                // screen did not hard-build from being touched.
                2000 -> {
                    // WG状态切换异常, 关闭WG
                    if (Global.hasHardBuilt) {
                        activity.setTunnelState(false)
                    }
                }
                // disableIface sends this from all three of its callbacks, so the screen closes
                // whatever the server answers.
                2001 -> {
                    // 销毁会话已通知, 返回首页
                    activity.finish()
                }
                // The common "start over" message: onResume, hardBuild, enableIface failures and
                // the retry paths all lead here, and each one builds a new billing client.
                3000 -> {
                    // 开始启用度量计费
                    activity.startBilling()
                }
                // Uses the String overload of showDialogTry, whose buttons differ from the
                // resource-id overload: OK leaves for other screens, and Cancel tries billing
                // anyway.
                4000 -> {
                    // 没有 Play Store
                    val title = activity.getString(R.string.pop_title_note)
                    val msg = activity.getString(R.string.pop_msg_no_play_store)
                    showDialogTry(activity, title, msg)
                }
                300 -> {
                    // 系统拒绝了发起
                    showDialogTry(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_subs_buy_unknown
                    ) {}
                }
                301 -> {
                    // 用户选择取消了发起
                    showDialogOk(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_subs_buy_cancel
                    ) {}
                }
                // Code 302 comes from launchPurchaseFlow on timeout or disconnection; code 303
                // comes from setup, query or acknowledgement failures that are not
                // SERVICE_UNAVAILABLE.
                302, 303 -> {
                    // 网络无法连接到账户服务器
                    showDialogTry(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_subs_buy_unavailable
                    ) {}
                }
                // Code 403 is sent for SERVICE_UNAVAILABLE from setup, the purchase query,
                // acknowledgement and the purchase result.
                403 -> {
                    // 网络错误, 查询失败
                    showDialogTry(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_subs_query_nonet
                    ) {}
                }
                // Sent by extendExpiry after the server confirms the subscription. A hard-build
                // tunnel is turned off first, because the session is no longer needed.
                400 -> {
                    // 订阅验证成功
                    if (Global.hasHardBuilt) {
                        activity.setTunnelState(false)
                    }
                    val endTimeSeconds = msg.obj
                    // extendExpiry sends the expiry as an Int; any other object shows nothing and
                    // keeps the screen open.
                    if (endTimeSeconds is Int) {
                        // Cleared so that an open retry or error dialog cannot suppress the
                        // confirmation of a paid subscription.
                        alreadyDlg = false
                        showDialogOk(
                            activity,
                            R.string.pop_title_note,
                            R.string.toast_apply_subs
                        ) {
                            // The expiry is stored in seconds, and "min" is reset to 0. Both are
                            // written only after the user presses OK.
                            JPreferenceUtil.saveInt(activity, "expire", endTimeSeconds)
                            JPreferenceUtil.saveInt(activity, "min", 0)
                            activity.updated = true
                            val resultIntent = Intent()
                            resultIntent.putExtra("updated", activity.updated)
                            activity.setResult(
                                Activity.RESULT_OK, resultIntent
                            )
                            activity.finish()
                        }
                    }
                }
                // The object is the "message" field from the server's failure body; if it is not a
                // String, no dialog is shown.
                401 -> {
                    // 验证失败, 提示服务器信息
                    val message = msg.obj as? String
                    if (message != null) {
                        showDialog(
                            activity,
                            R.string.pop_title_error,
                            message
                        ) {
                        }
                    }
                }
                402 -> {
                    // 验证出错
                    showDialogOk(
                        activity,
                        R.string.pop_title_error,
                        R.string.pop_msg_blocked
                    ) {}
                }
                else -> {}
            }
        }

        /**
         * Cancel only dismisses. The retry button shows progress and calls hardBuild, which either
         * restarts billing (message 3000) or opens a hard-build session.
         */
        private fun showDialogTry(activity: SubsActivity, title: Int, msg: Int, okFunc: () -> Unit) {
            if (alreadyDlg) {
                return
            }
            alreadyDlg = true
            AlertDialogUtil.alertDialog(activity, activity.getString(title), activity.getString(msg),
                activity.getString(R.string.pop_btn_cancel), { dialog, _ ->
                    dialog.dismiss()
                    alreadyDlg = false
                }, activity.getString(R.string.pop_btn_again), { dialog, _ ->
                    activity.handler.sendMessage(activity.handler.obtainMessage(100, null))  // 显示Android进度条
                    activity.hardBuild()  // 硬编译
                    dialog.dismiss()
                    alreadyDlg = false
                })
        }

        /**
         * Shown when Play Store is missing. OK reports, then opens CouponActivity and the URL
         * stored under the "url2" preference, and finishes. Cancel reports and posts 3000, so
         * billing is attempted anyway.
         */
        private fun showDialogTry(activity: SubsActivity, title: String, msg: String) {
            if (alreadyDlg) {
                return
            }
            alreadyDlg = true
            AlertDialogUtil.alertDialog(activity, title, msg,
                activity.getString(R.string.pop_btn_ok), { dialog, _ ->
                    dialog.dismiss()
                    alreadyDlg = false
                    ReportUtil.report(activity, "OP_SUBS_G", "NO_STORE", BillingClient.BillingResponseCode.OK)
                    activity.startActivity(Intent(activity, CouponActivity::class.java))
                    activity.doUrl("url2")
                    activity.finish()
                }, activity.getString(R.string.pop_btn_cancel), { dialog, _ ->
                    dialog.dismiss()
                    alreadyDlg = false
                    ReportUtil.report(activity, "OP_SUBS_G", "NO_STORE", BillingClient.BillingResponseCode.ERROR)
                    activity.handler.sendMessage(activity.handler.obtainMessage(3000, null))
                })
        }

        /**
         * Has a single OK button. The callback runs before the flag is cleared, so a dialog it
         * opens is still blocked.
         */
        private fun showDialog(activity: SubsActivity, title: Int, msg: String, cb: (() -> Unit)? = null) {
            if (alreadyDlg) {
                return
            }
            alreadyDlg = true
            AlertDialogUtil.alertDialog(activity, activity.getString(title), msg,
                activity.getString(R.string.pop_btn_ok), { dialog, _ ->
                    dialog.dismiss()
                    cb?.invoke()
                    alreadyDlg = false
                })
        }

        /**
         * Same as showDialog, but the message comes from a string resource.
         */
        private fun showDialogOk(activity: SubsActivity, title: Int, msg: Int, cb: (() -> Unit)? = null) {
            if (alreadyDlg) {
                return
            }
            alreadyDlg = true
            AlertDialogUtil.alertDialog(activity, activity.getString(title), activity.getString(msg),
                activity.getString(R.string.pop_btn_ok), { dialog, _ ->
                    dialog.dismiss()
                    cb?.invoke()
                    alreadyDlg = false
                })
        }
    }

    /**
     * Must be initialized before any message is posted. Every callback in this class reaches the
     * UI only through it.
     */
    internal val handler = SubscriptionHandler(this)

    /**
     * Detects Play Store by looking up its package; a NameNotFoundException means it is not
     * installed.
     */
    private fun playStoreExists(): Boolean {
        return try {
            packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Runs on every return to the foreground, including after the purchase sheet or the VPN
     * consent screen closes, so the client is rebuilt and the products are queried again each
     * time.
     */
    override fun onResume() {
        super.onResume()
        if (!playStoreExists()) {
            // 提示用户系统中没有安装"Play Store"
            handler.sendMessage(handler.obtainMessage(4000, null))
        } else {
            // 正常启用度量计费
            handler.sendMessage(handler.obtainMessage(3000, null))
        }
    }

    /**
     * Receives the VPN consent screen's result without checking the result code. The saved state
     * change is attempted either way, and a refusal surfaces as a failure in
     * setTunnelStateWithPermissionsResult.
     */
    private val permissionActivityResultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        val tunnel = pendingTunnel
        val checked = pendingTunnelUp
        if (tunnel != null && checked != null)
            setTunnelStateWithPermissionsResult(tunnel, checked)
        // Both fields are cleared even when the retry was skipped, so a later result cannot reuse
        // a stale tunnel.
        pendingTunnel = null
        pendingTunnelUp = null
    }
    /**
     * Holds the tunnel and the direction across the consent screen. Only one request is held at a
     * time; a second launch overwrites the first.
     */
    private var pendingTunnel: ObservableTunnel? = null
    private var pendingTunnelUp: Boolean? = null

    /**
     * Runs in lifecycleScope, so turning the tunnel on is cancelled if the screen is destroyed,
     * while turning it off is shielded by NonCancellable.
     */
    private fun setTunnelStateWithPermissionsResult(tunnel: ObservableTunnel, checked: Boolean) {
        lifecycleScope.launch {
            try {
                // Turning the tunnel off always ends this screen and clears the hard-build flag,
                // even when Back destroys the screen meanwhile. A failed turn-on goes to message
                // 2000, which turns it off; a failed turn-off is not retried from there.
                if (!checked) withContext(NonCancellable) {
                    // The order matters: the tunnel goes down and the flag is cleared before
                    // disableIface, and disableIface's message 2001 closes the screen.
                    tunnel.setStateAsync(Tunnel.State.DOWN)
                    Global.hasHardBuilt = false
                    disableIface()
                } else tunnel.setStateAsync(Tunnel.State.UP)
            } catch (e: Throwable) {
                // WG状态切换异常, 通知关闭WG
                if (checked) handler.sendMessage(handler.obtainMessage(2000, null))
            } finally {
                // After every turn-on attempt, whether it succeeded or failed, billing is
                // restarted one second later through message 3000.
                if (checked) {
                    handler.postDelayed({
                        // 发送启用计费的消息
                        handler.sendMessage(handler.obtainMessage(3000, null))
                    }, 1000) // 延时 1 秒
                }
            }
        }
    }

    /**
     * Looks up the tunnel named in the "name" preference and returns silently when the name is
     * empty or no such tunnel exists, so nothing is turned on or off and the screen is not closed.
     */
    private fun setTunnelState(checked: Boolean) {
        try {
            val name = JPreferenceUtil.getString(this, "name", "")
            if (name.length < 1) {
                return
            }
            val manager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(name)
                ?: return
            lifecycleScope.launch {
                val backend = Application.getBackend()
                if (backend is GoBackend) {
                    try {
                        // prepare returns an Intent only when the user still has to grant VPN
                        // consent; the change is then deferred to the result launcher. Exceptions
                        // from prepare are ignored and the change is tried directly.
                        val intent = GoBackend.VpnService.prepare(context)
                        if (intent != null) {
                            pendingTunnel = tunnel
                            pendingTunnelUp = checked
                            permissionActivityResultLauncher.launch(intent)
                            return@launch
                        }
                    } catch (e: Throwable) {
                    }
                }
                setTunnelStateWithPermissionsResult(tunnel, checked)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the user's email and the peer endpoint to the hard-build endpoint. Success brings the
     * tunnel up (1000); failure or error restarts billing (3000). Global.hasHardBuilt, set by
     * hardBuild, stays true either way, so leaving the screen still runs the turn-off path.
     */
    private fun enableIface() {
        val userEmail = JPreferenceUtil.getString(this, "email", "")
        OkHttpUtil.sendPostRequest(Domain.hardBuild(context), Gson().toJson(HardBuildVo(context, userEmail, kd.peer.endpoint), HardBuildVo::class.java), object : OkHttpUtil.HttpCallback {
            override fun onSuccess(response: String) {
                handler.sendMessage(handler.obtainMessage(1000, null))
            }
            override fun onFail(response: String) {
                handler.sendMessage(handler.obtainMessage(3000, null))
            }
            override fun onError(message: String) {
                handler.sendMessage(handler.obtainMessage(3000, null))
            }
        })
    }

    /**
     * Tells the server the session is over. Every outcome posts 2001, which finishes the screen.
     */
    private fun disableIface() {
        val userEmail = JPreferenceUtil.getString(this, "email", "")
        val body = Gson().toJson(DisableIfaceVo(context, userEmail, kd.peer.endpoint), DisableIfaceVo::class.java)
        OkHttpUtil.sendPostRequest(Domain.disableIface(context), body, object : OkHttpUtil.HttpCallback {
            override fun onSuccess(response: String) {
                handler.sendMessage(handler.obtainMessage(2001, null))
            }
            override fun onFail(response: String) {
                handler.sendMessage(handler.obtainMessage(2001, null))
            }
            override fun onError(message: String) {
                handler.sendMessage(handler.obtainMessage(2001, null))
            }
        })
    }

    /**
     * Starts a hard-build session only when the named tunnel exists and is down. An empty name, an
     * unknown tunnel, a tunnel already up, or any exception all post 3000 instead.
     */
    private fun hardBuild() {
        try {
            // 隧道未连接时, 硬编译并通知服务器创建会话
            val name = JPreferenceUtil.getString(this, "name", "")
            // kd is assigned before the name check, so it is set even on the early-return paths.
            kd = Constant.getKeyData(name)
            if (name.length < 1) {
                handler.sendMessage(handler.obtainMessage(3000, null)) // 发送启用计费的消息
                return
            }
            val manager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(name)
            if (tunnel == null) {
                handler.sendMessage(handler.obtainMessage(3000, null)) // 发送启用计费的消息
                return
            }
            // A tunnel that is already up is left alone and the flag is not set, so leaving the
            // screen will not turn it off.
            if (tunnel.state == Tunnel.State.UP) {
                handler.sendMessage(handler.obtainMessage(3000, null)) // 发送启用计费的消息
            } else {
                // The flag is set before the request, so back, onStop and message 2000 know there
                // is a session to close even while enableIface is still pending.
                Global.hasHardBuilt = true
                enableIface()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            handler.sendMessage(handler.obtainMessage(3000, null)) // 发送启用计费的消息
        }
    }

    // Google Play Billing支付, 收到结果后确认购买
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                // Each returned purchase is acknowledged through handlePurchase; a null list is
                // only reported.
                BillingClient.BillingResponseCode.OK -> {
                    // Purchase successful.
                    purchases?.forEach { purchase ->
                        handlePurchase(purchase)
                    } ?: ReportUtil.report(this, "OP_SUBS_G", "BUY2_NULL")
                }
                // A cancellation from the purchase sheet is reported without showing a dialog.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // User canceled the purchase.
                    ReportUtil.report(this, "OP_SUBS_G", "BUY2_USER_CANCEL")
                }
                else -> {
                    // Other errors; an already owned item shows no dialog.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        // An already-owned item is the one error that shows no dialog. Every error
                        // in this branch, including that one, is still reported with its response
                        // code.
                        handler.sendMessage(handler.obtainMessage(403, null))
                    } else if (billingResult.responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                        handler.sendMessage(handler.obtainMessage(300, null))
                    }
                    ReportUtil.report(this, "OP_SUBS_G", "BUY2_UNKNOWN_ERROR", billingResult.responseCode)
                }
            }
        }

    /**
     * Used by ackSubs for purchases found already owned. Unlike handlePurchase, this path only
     * reports the outcome and shows errors; it never calls extendExpiry.
     */
    internal val acknowledgePurchaseResponseListener =
        AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // 购买已成功确认。
                ReportUtil.report(this, "OP_SUBS_G", "ACK_SUCCESS")
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                // 网络错误, 提示用户。
                handler.sendMessage(handler.obtainMessage(403, null))
                ReportUtil.report(this, "OP_SUBS_G", "ACK_ERROR", billingResult.responseCode)
            } else {
                // 无法通过 Google Play Billing 确认购买, 提示用户。
                handler.sendMessage(handler.obtainMessage(303, null))
                ReportUtil.report(this, "OP_SUBS_G", "ACK_ERROR", billingResult.responseCode)
            }
        }

    /**
     * Builds a new client on each call, wired to purchasesUpdatedListener with pending purchases
     * enabled, and reports ENTER_PAGE each time, retries included.
     */
    private fun startBilling() {
        try {
            // Initialize your BillingClient
            billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build()

            // Start the setup process
            setupBillingClient()

            // 入口报告"付费订阅"
            ReportUtil.report(this, "OP_SUBS_G", "ENTER_PAGE")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both touch listeners return true, consuming every event. Actions happen on ACTION_UP, even
     * when the finger was lifted outside the view.
     */
    private fun initView() {
        val ivBack: ImageView = findViewById(R.id.ivBack)
        // On versions below M, releasing the back button does not change its icon, but it still
        // leaves the screen.
        ivBack.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward_press))
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ivBack.setImageDrawable(getDrawable(R.drawable.backward))
                    }
                    // An open hard-build session must be turned off first; that path finishes the
                    // screen through message 2001.
                    if (Global.hasHardBuilt) {
                        setTunnelState(false)
                    } else {
                        finish()
                    }
                }
            }
            true
        }

        // Shows the email saved in preferences; the same value is sent in every server request.
        val etEmail: TextView = findViewById(R.id.tvEmail)
        val userName = JPreferenceUtil.getString(this, "email","")
        etEmail.text = userName

        subsProgress = findViewById(R.id.prg_subs)

        // 创建适配器并将数据源绑定到列表视图
        adapterSubs = AdapterSubs(this, listSubs)
        listViewSubs = findViewById<ListView>(R.id.tab_subs_list)
        listViewSubs.adapter = adapterSubs

        // 处理订阅按钮点击
        val btnSubscription: TextView = findViewById(R.id.tvSubs)
        // The pressed background is shown on ACTION_DOWN; doPaySubs runs on release.
        btnSubscription.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    btnSubscription.setBackgroundResource(R.drawable.btn_login_press)
                }
                MotionEvent.ACTION_UP -> {
                    btnSubscription.setBackgroundResource(R.drawable.btn_login)
                    doPaySubs()
                }
            }
            true
        }
    }

    /**
     * Shows progress, then connects on the worker thread. On success the progress bar stays up
     * until querySubs' callback hides it; on failure it is hidden here, and 403 or 303 is shown.
     */
    private fun setupBillingClient() {
        handler.sendMessage(handler.obtainMessage(100, null))
        executorService.execute {
            try {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query product details and proceed with the purchase flow.
                            ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "QUERY_CALLED")
                            // ackSubs is queued before querySubs on the single executor, but their
                            // async callbacks may still finish in either order.
                            ackSubs()
                            querySubs()
                        } else {
                            handler.sendMessage(handler.obtainMessage(101, null)) // 隐藏Android进度条
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                                // 网络错误
                                handler.sendMessage(handler.obtainMessage(403, null))
                            } else {
                                // 系统服务拒绝委托查询
                                handler.sendMessage(handler.obtainMessage(303, null))
                            }
                            ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "BILLING_NOT_OK",
                                billingResult.responseCode)
                        }
                    }

                    // No reconnect is attempted; the next message 3000 builds and connects a new
                    // client.
                    override fun onBillingServiceDisconnected() {
                        // The connection to the billing service was lost.
                        handler.sendMessage(handler.obtainMessage(101, null)) // 隐藏Android进度条
                        ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "BILLING_NOT_CONNECTED")
                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Acknowledges subscriptions that are purchased but not yet acknowledged. Pending purchases
     * and already acknowledged ones are skipped.
     */
    internal fun ackSubs() {
        executorService.execute {
            billingClient.queryPurchasesAsync(BillingClient.ProductType.SUBS, object : PurchasesResponseListener {
                override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The purchases list contains the user's subscriptions
                        for (purchase in purchasesList) {
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
                                // 订阅处于活动状态并且尚未确认
                                val acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener)
                            }
                        }
                    } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        // 网络错误
                        handler.sendMessage(handler.obtainMessage(403, null))
                        // Both failure branches report the same QUERY_EMPTY_PRODUCT label; only
                        // the dialog differs.
                        ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "QUERY_EMPTY_PRODUCT")
                    } else {
                        // The query failed
                        handler.sendMessage(handler.obtainMessage(303, null))
                        ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "QUERY_EMPTY_PRODUCT")
                    }
                }
            })
        }
    }

    /**
     * Queries details for a single subscription product and turns each of its offers into a list
     * row.
     */
    internal fun querySubs() {
        executorService.execute {
            var queryBuilder = QueryProductDetailsParams.newBuilder()

            val productList = listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("mf_rd_subscription_2u_monthly")
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build(),
            )

            queryBuilder.setProductList(productList)

            // Use query product details to find subscription products with your base plan and offer IDs.
            // Show these details to the user and allow them to choose a subscription plan.
            val queryProductDetailsParams = queryBuilder.build()

            // Every outcome hides the progress bar first, so the pay button becomes usable again.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                // 隐藏Android进度条
                handler.sendMessage(handler.obtainMessage(101, null))
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // 查询成功, 过滤结果
                    if (productDetailsList.isNotEmpty()) {
                        // Only one product is requested, so only the first entry is read.
                        val pd = productDetailsList[0]
                        // Null offer details are treated as an empty list, which shows message
                        // 201.
                        val sod = pd.subscriptionOfferDetails ?: listOf()
                        if (sod.isEmpty()) {
                            handler.sendMessage(handler.obtainMessage(201, null)) // 提示,"订阅列表为空"
                            ReportUtil.report(this, "OP_SUBS_G", "QUERY_EMPTY_OFFER")
                        } else {
                            // Clearing first keeps rows from doubling, because every onResume runs
                            // this query again.
                            listSubs.clear()
                            sod.forEachIndexed { index, offerDetails ->
                                val ms = ModelSubs(pd, offerDetails, index)
                                listSubs.add(ms)
                            }
                            sortModelSubsList(listSubs) // 按天数排序
                            handler.sendMessage(handler.obtainMessage(202, null)) // 提示,"订阅列表刷新"
                            ReportUtil.report(this, "OP_SUBS_G", "QUERY_FULL_DETAILS")
                        }
                    } else {
                        handler.sendMessage(handler.obtainMessage(201, null)) // 提示,"订阅列表为空"
                        ReportUtil.report(this, "OP_SUBS_G", "QUERY_EMPTY_PRODUCT")
                    }
                } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                    handler.sendMessage(handler.obtainMessage(403, null)) // 提示,"网络错误"
                    ReportUtil.report(this, "OP_SUBS_G", "QUERY_ERROR", billingResult.responseCode)
                } else {
                    // 失败
                    handler.sendMessage(handler.obtainMessage(200, null)) // 提示,"查询失败"
                    ReportUtil.report(this, "OP_SUBS_G", "QUERY_ERROR", billingResult.responseCode)
                }
            }
        }
    }

    /**
     * Does nothing while the progress bar is visible. With no offer selected it starts the
     * hard-build path instead of a purchase.
     */
    private fun doPaySubs() {
        try {
            if (subsProgress.visibility == View.VISIBLE) {
                return // 如果支付进度条显示中, 则不处理该事件
            }
            // Stored in a field because processSuccessfulAcknowledgement needs the offer's days,
            // currency and price after Play returns.
            ms = listSubs.find { it.isSelected }
            if (ms == null) {
                // 如果一条也没选中, 就执行硬编译
                handler.sendMessage(handler.obtainMessage(100, null)) // 显示Android进度条
                hardBuild() // 硬编译
                // This return skips the CLICK_BTN report, so only purchase attempts and exceptions
                // are reported.
                return
            } else {
                // 已选择一个套餐, 执行支付
                launchPurchaseFlow(ms!!.pd, ms!!.offerDetails)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        ReportUtil.report(this, "OP_SUBS_G", "CLICK_BTN")
    }

    /**
     * A result of OK only means the purchase sheet opened; the real outcome arrives later in
     * purchasesUpdatedListener.
     */
    private fun launchPurchaseFlow(pd: ProductDetails, od: ProductDetails.SubscriptionOfferDetails) {
        // 构造 ProductDetailsParams 对象
        val productDetailsParams =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(pd)
                .setOfferToken(od.offerToken)
                .build()

        // 构造 BillingFlowParams 对象，开始购买流程
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()

        // Launch the billing flow
        val br = billingClient.launchBillingFlow(this, billingFlowParams)
        if (br.responseCode != BillingClient.BillingResponseCode.OK) {
            // 在此处理错误, 提示用户。
            when (br.responseCode) {
                // Timeout, disconnection and unavailability all show 302. Cancellation only
                // reports. Any other code shows 300 and is reported with its value.
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    // 网络连接错误。请重试或检查设备的网络连接。
                    handler.sendMessage(handler.obtainMessage(302, null))
                    ReportUtil.report(this, "OP_SUBS_G", "BUY_NO_SERVICE_NETWORK")
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    // User canceled the purchase.
                    ReportUtil.report(this, "OP_SUBS_G", "BUY_USER_CANCEL")
                }
                else -> {
                    if (br.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                        // 网络错误
                        handler.sendMessage(handler.obtainMessage(403, null))
                    } else {
                        // 系统服务拒绝订阅说明
                        handler.sendMessage(handler.obtainMessage(300, null))
                    }
                    ReportUtil.report(
                        this,
                        "OP_SUBS_G",
                        "BUY_UNKNOWN_ERROR",
                        br.responseCode
                    )
                }
            }
        }
    }

    // 处理确认响应
    private fun handleAcknowledgementResponse(billingResult: BillingResult, purchase: Purchase) {
        // Only an OK acknowledgement sends the purchase to the server. Each outcome is reported as
        // ACK_SUCCESS or ACK_ERROR through getReportStatus.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // 应服务器要求处理购买记录数据
            processSuccessfulAcknowledgement(purchase)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            // 通知用户网络错误。
            handler.sendMessage(handler.obtainMessage(403, null))
        } else {
            // 由于其他原因无法确认购买记录。
            handler.sendMessage(handler.obtainMessage(303, null))
        }
        ReportUtil.report(this, "OP_SUBS_G", getReportStatus(billingResult.responseCode), billingResult.responseCode)
    }

    // 如果需要, 在成功确认处理交易记录数据
    private fun processSuccessfulAcknowledgement(purchase: Purchase) {
        // 向服务器发送购买信息
        val token = purchase.purchaseToken
        // Uses the first product id, or an empty string when the purchase lists none.
        val productId = purchase.skus.firstOrNull() ?: ""
        val orderId = purchase.orderId
        val isAutoRenewing = purchase.isAutoRenewing
        // When no offer was selected in this screen instance, nothing is sent, so the expiry is
        // not extended.
        ms?.let {
            // 调用生效函数
            extendExpiry(PurchaseData(
                token,
                productId,
                orderId,
                isAutoRenewing,
                it.days,
                it.currency,
                it.price
            ))
        }
    }

    // 处理购买确认
    private fun handlePurchase(purchase: Purchase) {
        // Already acknowledged purchases are skipped entirely and never reach extendExpiry.
        if (!purchase.isAcknowledged) {
            // 确认购买记录
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                handleAcknowledgementResponse(billingResult, purchase)
            }
        }
    }

    /**
     * Sends the purchase data with the user's email to the apply endpoint. Parse failures in any
     * callback are only printed, so no dialog appears for them.
     */
    private fun extendExpiry(pd: PurchaseData) {
        val userName = JPreferenceUtil.getString(this, "email","")
        OkHttpUtil.sendPostRequest(Domain.applySubs(this), Gson().toJson(SubsApplyVo(context, userName, pd), SubsApplyVo::class.java), object : OkHttpUtil.HttpCallback {
            override fun onSuccess(response: String) {
                try {
                    val jo = JSONObject(response)
                    // The value is unused, but getString throws when "message" is missing, which
                    // skips message 400.
                    jo.getString("message")
                    val data = jo.getJSONObject("data")
                    var endTimeSeconds = 0
                    // The server's expiration is in milliseconds and is truncated to whole
                    // seconds, so 86400500 becomes 86400.
                    endTimeSeconds = (data.getLong("expiration") / 1000L).toInt()
                    handler.sendMessage(handler.obtainMessage(400, endTimeSeconds))

                    // 已验证购买
                    ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "VERIFY_SUCCESS")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            override fun onFail(message: String) {
                try {
                    val jo = JSONObject(message)
                    val msg = jo.getString("message")
                    // The server's own message text is shown to the user by message 401.
                    handler.sendMessage(handler.obtainMessage(401, msg))

                    // 购买验证失败
                    ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "VERIFY_FAIL")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            override fun onError(message: String) {
                try {
                    // A transport error shows the generic blocked message 402.
                    handler.sendMessage(handler.obtainMessage(402, null))

                    // 购买验证出错
                    ReportUtil.report(this@SubsActivity, "OP_SUBS_G", "VERIFY_ERROR")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    // 函数用于从 basepId 中提取数字部分并将其转换为整数
    private fun extractDays(basepId: String?): Int {
        // All digits are joined and the rest dropped, so "plan30" gives 30 and "a1b2" gives 12.
        // Text with no digits, or a number too large for Int, gives 0.
        if (basepId != null) {
            val numericPart = basepId.replace("\\D+".toRegex(), "") // 替换所有非数字字符为空字符串
            return numericPart.toIntOrNull() ?: 0 // 转换为整数，如果转换失败则默认为 0
        }
        return 0
    }

    internal fun sortModelSubsList(listSubs: MutableList<ModelSubs>) {
        // Sorts ascending by day count. The sort is stable, so offers with equal counts keep their
        // Play order.
        listSubs.sortWith { subs1, subs2 ->
            val days1 = extractDays(subs1.basepId)
            val days2 = extractDays(subs2.basepId)
            days1.compareTo(days2)
        }
    }

    /**
     * Opens the URL stored under the given preference key in a viewer. A failure to start the
     * activity is caught and printed.
     */
    private fun doUrl(urlName: String) {
        try {
            val url = JPreferenceUtil.getString(this, urlName, "")
            val handyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(handyIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps an acknowledgement response code to its report label: only OK counts as success.
     */
    private fun getReportStatus(rc: Int): String {
        if (rc == BillingClient.BillingResponseCode.OK) {
            return "ACK_SUCCESS"
        }
        return "ACK_ERROR"
    }
}

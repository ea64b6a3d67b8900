/*
 * Drives a one-screen VPN connect flow in which every network callback and timer posts a numbered
 * message to one main-thread handler, and the handler updates the status text and starts the next
 * step. Connecting runs a public IP lookup, sends that IP to the server, enables the server
 * interface for the selected peer endpoint, then brings the local tunnel up. Disconnecting brings
 * the tunnel down first and then disables the server interface. The selected route lives in kd,
 * which updateRouter loads from Constant and saves under "name"; most steps read kd.country or
 * kd.peer.endpoint, so updateRouter must run before them. Five seconds after the tunnel reads UP,
 * a reachability probe either reports the route as working or offers to drop it and choose another
 * route in TunnelActivity.
 */
package com.wireguard.mega.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.wireguard.android.Application
import com.wireguard.android.R
import com.wireguard.android.activity.BaseActivity
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.backend.Tunnel.State.UP
import com.wireguard.android.fragment.TunnelDetailFragment
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.model.TunnelManager
import com.wireguard.android.util.ErrorMessages
import com.wireguard.mega.config.Constant
import com.wireguard.mega.config.Domain
import com.wireguard.mega.model.KeyData
import com.wireguard.mega.redirect.vo.DisableIfaceVo
import com.wireguard.mega.redirect.vo.EnableIfaceVo
import com.wireguard.mega.redirect.vo.GetlinkVo
import com.wireguard.mega.redirect.vo.ReportIfaceVo
import com.wireguard.mega.redirect.vo.SetIpVo
import com.wireguard.mega.redirect.vo.SignInVo
import com.wireguard.mega.redirect.vo.UpdateVo
import com.wireguard.mega.render.NetworkImageView
import com.wireguard.mega.render.ViewRedCircle
import com.wireguard.mega.util.AlertDialogUtil
import com.wireguard.mega.util.JPreferenceUtil
import com.wireguard.mega.util.OkHttpUtil
import com.wireguard.mega.util.UdidUtil
import com.wireguard.mega.util.VersionUtil
import com.wireguard.mega.util.VpnUtil
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Listens to the fragment back stack so the back callback and the up arrow follow the number of
 * detail fragments, while onSelectedTunnelChanged opens or closes TunnelDetailFragment.
 */
class ConnectActivity: BaseActivity(), FragmentManager.OnBackStackChangedListener  {
    /**
     * These two hold a tunnel request while the system VPN consent screen is open; setTunnelState
     * sets both together and the permission result callback clears both together.
     */
    private var pendingTunnel: ObservableTunnel? = null
    private var pendingTunnelUp: Boolean? = null

    /**
     * Created disabled in onCreate; onBackStackChanged turns it on only while at least one
     * fragment is on the back stack.
     */
    private var backPressedCallback: OnBackPressedCallback? = null

    private lateinit var ivConnect: ImageView

    /**
     * Key data of the selected route, assigned only by updateRouter; the handler steps,
     * toggleTunnel and the report calls read it to find the tunnel and the peer endpoint.
     */
    private lateinit var kd: KeyData

    /**
     * Set to this activity in onCreate and passed to VpnService.prepare in setTunnelState.
     */
    private var context: Context? = null

    /**
     * Holds the animation that startAni started so endAni can stop it; if startAni never ran, the
     * lateinit read throws inside endAni's catch.
     */
    private lateinit var ivAni: AnimationDrawable

    /**
     * tunnelLauncher opens TunnelActivity for route choice, and its OK result decides whether to
     * reconnect; menuLauncher re-runs initHint when MenuActivity returns OK.
     */
    private lateinit var tunnelLauncher: ActivityResultLauncher<Intent>
    private lateinit var menuLauncher: ActivityResultLauncher<Intent>

    /**
     * Message 2000 combines these two flags, and the red dot shows when either one is true.
     */
    private var hintBuy = false
    private var hintUpdate = false

    //   step1:  getip
    //   step2:  setip
    //   step3:  enableCmd
    //   step4:  connect
    private val handler: Handler = object : Handler() {
        // Codes x00 advance the connect chain (200 to getIp, 300 to setIp, 400 to enableIface, 500
        // to tunnel up), and the paired x01 codes stop the animation and redraw the status from
        // the tunnel's real state.
        override fun handleMessage(msg: Message) {
            // A timer or a reply that arrives after the screen was destroyed finds nothing to do.
            if (isDestroyed) return
            when (msg.what) {
                // toggleTunnel posts 200 and starts the animation itself, so this step only labels
                // the first stage.
                200 -> { statText("[1/4] "+getString(R.string.status_connecting)); getIp() }    //button
                201 -> {
                    endAni()
                    updateStatus()
                }    //check
                // getIp posts 300 only after it has saved the public IP under "ip", which setIp
                // then reads.
                300 -> { statText("[2/4] "+getString(R.string.status_connecting)); setIp() }    //getip
                301 -> {
                    endAni()
                    updateStatus()
                }    //getip
                // setIp posts 400 whether the server accepts, rejects or fails, so the chain
                // always goes on to enableIface.
                400 -> { statText("[3/4] "+getString(R.string.status_connecting)); enableIface() }  //setip
                401 -> {
                    endAni()
                    updateStatus()
                }    //setip
                500 -> {    //enable
                    try {
                        // The tunnel is looked up by the route's country name; setTunnelState ends
                        // by posting 201 one second later, which redraws the status and schedules
                        // the probe.
                        val manager : TunnelManager = Application.get().tunnelManager
                        val tunnel = manager.getTunnel(kd.country)
                        statText("[4/4] "+getString(R.string.status_connecting))
                        setTunnelState(tunnel, true,false)
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                501 -> {    //enable
                    endAni()
                    updateStatus()
                }
                // setTunnelStateWithPermissionsResult posts 600 once the tunnel has been asked to
                // go down, so the server interface is disabled only after the local tunnel; this
                // label follows the "[1/2]" set before the tunnel went down.
                600 -> { statText("[2/2] " + getString(R.string.status_disconnecting)); disableIface() } //disable
                // Posted by the two-second timer in tunnelLauncher's result: it switches kd to the
                // newly chosen route, then autoConnect posts 1000 two seconds later.
                601 -> { val name = msg.obj.toString(); updateRouter(name); autoConnect() } //disable
                700 -> { //disable
                    try {
                        val manager : TunnelManager = Application.get().tunnelManager
                        val tunnel = manager.getTunnel(kd.country)
                        statText("[1/2] "+getString(R.string.status_disconnecting))
                        setTunnelState(tunnel, false,false)
                    } catch (e: Exception){
                        e.printStackTrace()
                    }
                }
                // disableIface posts 701 on every outcome, so the disconnect always ends with a
                // redrawn status.
                701 -> { endAni(); updateStatus() } //disable
                // 1000 comes from autoConnect and 1001 from autoCheck, each two seconds after its
                // timer was scheduled.
                1000 -> { doConnect() }
                1001 -> { checkIfConnected() }
                // initHint posts 2000 when the update request finishes, after hintUpdate has been
                // set.
                2000 -> {
                    try {
                        val viewHint = findViewById<ViewRedCircle>(R.id.ivHint)
                        if (hintBuy||hintUpdate) {
                            viewHint.visibility = View.VISIBLE
                        } else {
                            viewHint.visibility = View.INVISIBLE
                        }
                    } catch(e:Exception){
                        e.printStackTrace()
                    }
                }
                3000 -> {
                    try{
                        // The reply is stored under the same four keys; doUrl later opens "url2"
                        // and "url4". A code other than 200 keeps the links saved before.
                        val data: ResultData = Gson().fromJson(msg.obj.toString(), ResultData::class.java)
                        if (data.code == 200) {
                            JPreferenceUtil.saveString(this@ConnectActivity, "url1", data.data.url1)
                            JPreferenceUtil.saveString(this@ConnectActivity, "url2", data.data.url2)
                            JPreferenceUtil.saveString(this@ConnectActivity, "url3", data.data.url3)
                            JPreferenceUtil.saveString(this@ConnectActivity, "url4", data.data.url4)
                        } else {
                            println(data.message)
                        }
                    } catch(e:Exception){
                        e.printStackTrace()
                    }
                }
                // delayCheck posts 4000 five seconds after the tunnel reads UP; checkVpn runs the
                // probe on the executor and answers 4001 or 4002.
                4000 -> checkVpn() //is vpn working, check finally
                4001 -> reportIface(true) //is vpn working, report finally
                4002 -> { //is vpn working, failed finally
                    // On OK the tunnel goes down with notwork true, so after it is down both 600
                    // (disable the server interface) and 4003 (report and pick another route) are
                    // posted; Cancel only changes the icon.
                    AlertDialogUtil.alertDialog(this@ConnectActivity,
                        getString(R.string.pop_title_note),
                        "\""+kd.country+"\" "+getString(R.string.pop_msg_notwork),
                        getString(R.string.pop_btn_ok), { dialog, _ ->
                            dialog.dismiss()
                            try {
                                ivConnect.setImageDrawable(getDrawable(R.drawable.e_connected_nowork))
                                val manager : TunnelManager = Application.get().tunnelManager
                                val tunnel = manager.getTunnel(kd.country)
                                setTunnelState(tunnel, false,true)
                            } catch (e: Exception){
                                e.printStackTrace()
                            }
                        },
                        getString(R.string.pop_btn_cancel), { dialog, _ ->
                            ivConnect.setImageDrawable(getDrawable(R.drawable.e_connected_nowork))
                            dialog.dismiss()
                        })
                }
                // Marks the current route as not working on the server, then opens TunnelActivity;
                // the chosen route comes back through tunnelLauncher, which reconnects.
                4003 -> { //is vpn working, single finally
                    try{
                        reportIface(false)
                        val mainIntent = Intent(this@ConnectActivity, TunnelActivity::class.java)
                        tunnelLauncher.launch(mainIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Shape of the getlink reply that Gson fills in message 3000; code 200 is the only value
     * treated as success.
     */
    data class ResultData(val code: Int, val message: String, val data:Data)

    data class Data(val url1:String, val url2:String, val url3:String, val url4:String)

    /**
     * A single-thread executor runs the probes one at a time off the main thread; onDestroy shuts
     * it down.
     */
    private val executorService: ExecutorService
    init {
        executorService = Executors.newSingleThreadExecutor()
    }

    internal fun checkVpn(){
        // execute on a shut-down executor throws RejectedExecutionException, so a probe asked for
        // after onDestroy is dropped here.
        if (!executorService.isShutdown) {
            executorService.execute {
                try {
                    // The VpnUtil probe blocks on the network, which is why it runs on the
                    // executor; only the resulting code goes back to the main thread.
                    val v = if (VpnUtil.accessGoogle()) 4001 else 4002  // is vpn working?
                    handler.sendMessage(handler.obtainMessage(v, null))
                } catch (e:Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the result
     * API requires. The result code is not read: the stored request is retried either way, always
     * with notwork false.
     */
    private val permissionActivityResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            // If VPN was enabled a pending tunnel will be present
            if (pendingTunnel != null && pendingTunnelUp != null) {
                setTunnelStateWithPermissionsResult(pendingTunnel!!, pendingTunnelUp!!,false)
            }
            // Resets pending tunnel
            pendingTunnel = null
            pendingTunnelUp = null
    }

    /**
     * Runs only when the device identifier is at least eight characters. On success the key data
     * is refreshed and kd is reloaded from the saved route name; fail and error leave the stored
     * data unchanged.
     */
    private fun doRefresh() {
        val token = UdidUtil.getUniqueIdentifier(this)
        if(token!=null && token.length >= 8) {
            try {
                val userRequest = SignInVo(this, "","")
                val data: String = Gson().toJson(userRequest, SignInVo::class.java)
                OkHttpUtil.sendPostRequest(Domain.signAuto(this), data, object : OkHttpUtil.HttpCallback {
                    override fun onSuccess(result: String) {
                        val resultJson = JSONObject(result).getJSONObject("data")
                        val exp = resultJson.getLong("expiration")
                        // The server's expiration is in milliseconds and is saved in seconds, e.g.
                        // 1700000000000 becomes 1700000000; initHint and toggleTunnel compare it
                        // with the current time in seconds.
                        JPreferenceUtil.saveInt(this@ConnectActivity,"expire", (exp / 1000).toInt())
                        JPreferenceUtil.saveString(this@ConnectActivity,"keyJson", resultJson.toString())
                        // Constant must be re-initialised from the new "keyJson" before
                        // updateRouter, because updateRouter reads its key data from Constant.
                        Constant.initData(this@ConnectActivity)
                        updateRouter(JPreferenceUtil.getString(this@ConnectActivity, "name", ""))
                    }
                    override fun onFail(result: String) { }
                    override fun onError(error: String) { }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Pops one fragment; when that was the last entry, clearing selectedTunnel keeps the base
     * activity's selection in line with an empty back stack.
     */
    private fun handleBackPressed() {
        val count = supportFragmentManager.backStackEntryCount
        if (count >= 1) { supportFragmentManager.popBackStack() }
        if (count == 1) { selectedTunnel = null }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts a probe that is still running and drops queued ones.
        executorService.shutdownNow()
        // Status steps still queued would keep the screen that is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The back callback is added before onBackStackChanged runs so its enabled state is set at
     * once; both launchers are registered before initViews, whose touch listeners use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect)
        supportFragmentManager.addOnBackStackChangedListener(this)
        backPressedCallback = onBackPressedDispatcher.addCallback(this, false) { handleBackPressed() }
        onBackStackChanged()

        context = this@ConnectActivity
        tunnelLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                try {
                    // last is the route that was active before TunnelActivity opened, and next is
                    // the one chosen there; if the tunnel is up and the route is the same, nothing
                    // is done.
                    var last = JPreferenceUtil.getString(this@ConnectActivity, "name", "")
                    var next = Constant.getkeyName()
                    var manager: TunnelManager = Application.get().tunnelManager
                    var tunnel = manager.getTunnel(kd.country)
                    if(tunnel.state==UP && last==next){
                    } else {
                        // Switching from a running route: bring it down (which also posts 600 to
                        // disable its server interface), switch kd after two seconds, and connect
                        // two seconds after that. Example: down at 0 s, switch at about 2 s,
                        // doConnect at about 4 s.
                        if(tunnel.state==UP){
                            startAni()
                            statText("[1/2] "+getString(R.string.status_disconnecting))
                            setTunnelState(tunnel, false,false)
                            val connectTimer = Timer()
                            connectTimer.schedule(object : TimerTask() {
                                override fun run() {
                                    //禁用后延迟连接
                                    val msg = handler.obtainMessage(601)
                                    msg.obj = next
                                    handler.sendMessage(msg)
                                }
                            }, 2000)
                        } else {
                            //当前没连接的情况，直接连接ToTagRouter
                            updateRouter(next)
                            autoConnect()
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
        }
        menuLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                initHint()
            }
        }

        initViews()
        doRefresh()

    }


    /**
     * With GoBackend, VpnService.prepare returns an Intent when the user has not yet granted
     * consent; the request is stored and the consent screen opened, and its result resumes the
     * request. If prepare throws, a toast is shown and the state change is still tried.
     */
    fun setTunnelState(tunnel : ObservableTunnel, checked : Boolean, notwork : Boolean){
        lifecycleScope.launch {
            val backend = Application.getBackend()
            if (backend is GoBackend) {
                try {
                    GoBackend.VpnService.prepare(context)?.let {
                        pendingTunnel = tunnel
                        pendingTunnelUp = checked
                        permissionActivityResultLauncher.launch(it)
                        return@launch
                    }
                } catch (e: Throwable) {
                    Toast.makeText(this@ConnectActivity, getString(R.string.error_prepare, ErrorMessages[e]), LENGTH_LONG).show()
                }
            }
            setTunnelStateWithPermissionsResult(tunnel, checked, notwork)
        }
    }

    /**
     * finally runs on success and on failure, so the chain always goes on: up posts 201 one second
     * later, down posts 600 at once, and notwork also posts 4003, which is queued after 600.
     */
    private fun setTunnelStateWithPermissionsResult(tunnel: ObservableTunnel, checked: Boolean, notwork: Boolean) {
        lifecycleScope.launch {
            try {
                tunnel.setStateAsync(Tunnel.State.of(checked))
            } catch (e: Throwable) {
                val error = ErrorMessages[e]
                val messageResId = if (checked) R.string.error_up else R.string.error_down
                val message = getString(messageResId, error)
                Toast.makeText(this@ConnectActivity, message, LENGTH_LONG).show()
            }finally {
                if(checked) handler.postDelayed({handler.sendMessage(handler.obtainMessage(201, null))}, 1000) else handler.sendMessage(handler.obtainMessage(600, null))
                if(notwork) handler.sendMessage(handler.obtainMessage(4003, null))
            }
        }
    }

    /**
     * Returns false without touching fragments once state is saved, since a commit then would
     * throw. A null tunnel pops the whole stack, an empty stack gets a detail fragment, and a
     * stack of two is popped back to one.
     */
    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?): Boolean {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.isStateSaved) { return false }
        val count = fragmentManager.backStackEntryCount
        if (newTunnel == null) { fragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (count == 0) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.detail_container, TunnelDetailFragment())
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        } else if (count == 2) { fragmentManager.popBackStackImmediate() }
        return true
    }

    /**
     * Turns the back callback on while any fragment is stacked; without an action bar only the
     * callback is updated.
     */
    override fun onBackStackChanged() {
        val count = supportFragmentManager.backStackEntryCount
        backPressedCallback?.isEnabled = count >= 1
        actionBar ?: return
        actionBar!!.setDisplayHomeAsUpEnabled(count >= 1)
    }

    /**
     * hintBuy is true when at most three whole days remain. Example: expire = now + 2*86400 + 500
     * gives 2, so true. With no stored expiry the default -1 makes the result negative, so also
     * true.
     */
    private fun initHint() {
        hintBuy = (JPreferenceUtil.getInt(this@ConnectActivity, "expire", -1) - System.currentTimeMillis() / 1000) / 86400 <= 3
        var vc = VersionUtil.getVersionCode(this@ConnectActivity)
        var email = JPreferenceUtil.getString(this@ConnectActivity, "email", "")
        // hintUpdate becomes true on any successful reply, whatever its body holds; every outcome
        // posts 2000 so the dot is redrawn.
        OkHttpUtil.sendPostRequest(Domain.update(this@ConnectActivity), Gson().toJson(UpdateVo(this@ConnectActivity, email, vc), UpdateVo::class.java), object : OkHttpUtil.HttpCallback {
            override fun onSuccess(string:String){ hintUpdate = true; handler.sendMessage(handler.obtainMessage(2000, string)) }
            override fun onFail(string:String){ hintUpdate = false; handler.sendMessage(handler.obtainMessage(2000, null)) }
            override fun onError(string:String){ hintUpdate = false; handler.sendMessage(handler.obtainMessage(2000, null)) }
        })
    }
    /**
     * Only a successful reply posts 3000; on fail or error the links saved earlier stay in use.
     */
    private fun initUrl() {
        OkHttpUtil.sendPostRequest(Domain.getlink(this@ConnectActivity), Gson().toJson(GetlinkVo(this@ConnectActivity), GetlinkVo::class.java), object : OkHttpUtil.HttpCallback {
            override fun onSuccess(string:String){ handler.sendMessage(handler.obtainMessage(3000, string)) }
            override fun onFail(string:String){ println("failed to initUrl");  }
            override fun onError(string:String){ println("failed to initUrl");  }
        })
    }

    /**
     * ivConnect is assigned before autoCheck, and autoCheck's message arrives two seconds later,
     * after updateRouter at the end has set kd.
     */
    private fun initViews() {
        val viewAppVersion = findViewById<TextView>(R.id.tvVersion)
        viewAppVersion.text = VersionUtil.getVerName(this@ConnectActivity)

        hintBuy = false
        hintUpdate = false

        initHint()
        initUrl()

        val viewBack = findViewById<ImageView>(R.id.ivBack)
        // Returning true consumes every event, so the pressed image is set on down and the action
        // runs on up.
        viewBack.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
                viewBack.setImageDrawable(getDrawable(R.drawable.backward_press))
            } else if (event.action == ACTION_UP) {
                viewBack.setImageDrawable(getDrawable(R.drawable.backward))
                // Sends the task to the background instead of finishing, so the activity and any
                // running tunnel stay as they are.
                moveTaskToBack(true)
            }
            true
        }

        val viewMenu = findViewById<ImageView>(R.id.ivMenu)
        viewMenu.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
                viewMenu.setImageDrawable(getDrawable(R.drawable.menuward_press))
            } else if (event.action == ACTION_UP) {
                viewMenu.setImageDrawable(getDrawable(R.drawable.menuward))
                val mainIntent = Intent(this@ConnectActivity, MenuActivity::class.java)
                menuLauncher.launch(mainIntent)
            }
            true
        }


        val viewRight = findViewById<ImageView>(R.id.ivRight)
        val viewRouter = findViewById<LinearLayout>(R.id.llRight)
        viewRouter.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
                viewRight.setImageDrawable(getDrawable(R.drawable.arrow_right_press))
            } else if (event.action == ACTION_UP) {
                viewRight.setImageDrawable(getDrawable(R.drawable.arrow_right))
                val mainIntent = Intent(this@ConnectActivity, TunnelActivity::class.java)
                tunnelLauncher.launch(mainIntent)
            }
            true
        }

        ivConnect = findViewById<ImageView>(R.id.ivConnect)
        autoCheck()     // check connect status
        // Every ACTION_UP toggles the tunnel, whether it is up or down.
        ivConnect.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
            } else if (event.action == ACTION_UP) {
                toggleTunnel()
            }
            true
        }

        val viewSupport = findViewById<View>(R.id.ivSupport)
        viewSupport.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
            } else if (event.action == ACTION_UP) {
                doUrl("url2")
            }
            true
        }

        val viewUpdate = findViewById<View>(R.id.ivVersion)
        viewUpdate.setOnTouchListener { _, event ->
            if (event.action == ACTION_DOWN) {
            } else if (event.action == ACTION_UP) {
                doUrl("url4")
            }
            true
        }

        // Restores the last route; updateRouter picks a random route when none is saved.
        var name = JPreferenceUtil.getString(this@ConnectActivity, "name", "")
        updateRouter(name)
    }

    /**
     * Swaps the connect image for the animated drawable and keeps it in ivAni so endAni can stop
     * it.
     */
    private fun startAni(){
        try {
            ivConnect.setImageDrawable(ContextCompat.getDrawable(this@ConnectActivity, R.drawable.auto_login_ani))
            ivAni = ivConnect.drawable as AnimationDrawable
            ivAni.start()
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    //结束动画
    internal fun endAni(){
        try {
            ivAni.stop()
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * The TimerTask runs on the timer's own thread; sendMessage hands the work to the handler's
     * thread, so doConnect touches views on the main thread.
     */
    internal fun autoConnect(){
        val mTimer = Timer()
        mTimer.schedule(object : TimerTask() {
            override fun run() {
                handler.sendMessage(handler.obtainMessage(1000, null))
            }
        }, 2000)
    }

    /**
     * At startup this only marks an already running tunnel as connected; a tunnel that is down
     * leaves the default image.
     */
    private fun autoCheck(){
        val mTimer = Timer()
        mTimer.schedule(object : TimerTask() {
            override fun run() {
                handler.sendMessage(handler.obtainMessage(1001, null))
            }
        }, 2000)
    }

    //从Backend获取状态信息，更新到messageview上
    internal fun updateStatus(){
        try {
            val manager : TunnelManager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(kd.country)
            if(tunnel.state==UP){
                ivConnect.setImageDrawable(getDrawable(R.drawable.e_connected))
                statText(getString(R.string.status_connected))
                // Each call queues one more probe five seconds later, so every redraw to UP leads
                // to a new check.
                delayCheck()
            } else {
                ivConnect.setImageDrawable(getDrawable(R.drawable.e_disconnected))
                statText(getString(R.string.status_disconnected))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ivConnect.setImageDrawable(getDrawable(R.drawable.e_disconnected))
            statText(getString(R.string.status_disconnected))
        }
    }


    /**
     * Unlike updateStatus, it changes nothing when the tunnel is down.
     */
    internal fun checkIfConnected(){
        try {
            val manager : TunnelManager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(kd.country)
            if(tunnel.state==UP){
                ivConnect.setImageDrawable(getDrawable(R.drawable.e_connected))
                statText(getString(R.string.status_connected))
                delayCheck()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * An already running tunnel gets only a redraw and a probe; otherwise toggleTunnel starts the
     * chain through the expiry checks.
     */
    internal fun doConnect(){
        try {
            val manager : TunnelManager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(kd.country)
            if(tunnel.state==UP){
                ivConnect.setImageDrawable(getDrawable(R.drawable.e_connected))
                statText(getString(R.string.status_connected))
                delayCheck()
            } else {
                toggleTunnel()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ivConnect.setImageDrawable(getDrawable(R.drawable.e_disconnected))
            statText(getString(R.string.status_disconnected))
        }
    }

    private fun delayCheck(){
        handler.postDelayed({handler.sendMessage(handler.obtainMessage(4000, null))}, 5000)
    }


    /**
     * The link is read from what initUrl saved; a missing or unusable link throws inside
     * startActivity and the exception is caught.
     */
    private fun doUrl(url:String){
        try {
            var link = JPreferenceUtil.getString(this@ConnectActivity, url, "")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Up means disconnect. Down means the whole days left choose the case: below 0 blocks with a
     * buy dialog, 0 to 3 warns but allows a later connect, and more starts at once.
     */
    private fun toggleTunnel(){
        try {
            val manager : TunnelManager = Application.get().tunnelManager
            val tunnel = manager.getTunnel(kd.country)
            if(tunnel.state==UP){
                setTunnelState(tunnel, false,false)
            } else {
                // Long division truncates toward zero. Example: expired by half a day gives
                // -43200/86400 = 0, which warns; only past a full day is it negative and blocking.
                // With no stored expiry, the default -1 gives a large negative value.
                val  secondsDiff= (JPreferenceUtil.getInt(this@ConnectActivity, "expire", -1) - System.currentTimeMillis() / 1000)/(60*60*24)
                if(secondsDiff<0){
                    AlertDialogUtil.alertDialog(this@ConnectActivity, getString(R.string.pop_title_error), getString(R.string.pop_msg_must_renew),
                        getString(R.string.pop_btn_buy), { dialog, _ ->
                            dialog.dismiss()
                            val intent = Intent(this@ConnectActivity, SubsActivity::class.java)
                            startActivity(intent)
                        })
                } else if (secondsDiff<=3) {
                    AlertDialogUtil.alertDialog(this@ConnectActivity, getString(R.string.pop_title_warning), getString(R.string.pop_msg_should_renew),
                        getString(R.string.pop_btn_buy), { dialog, _ ->
                            dialog.dismiss()
                            val intent = Intent(this@ConnectActivity, SubsActivity::class.java)
                            startActivity(intent)
                        },
                        getString(R.string.pop_btn_later), { dialog, _ ->
                            handler.sendMessage(handler.obtainMessage(200, null))
                            startAni()
                            dialog.dismiss()
                        })

                } else {
                    handler.sendMessage(handler.obtainMessage(200, null))
                    startAni()
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    // step 3, enable vpn
    internal fun enableIface(){
        try {
            val email = JPreferenceUtil.getString(this@ConnectActivity, "email", "")
            OkHttpUtil.sendPostRequest(Domain.enableIface(this@ConnectActivity), Gson().toJson(EnableIfaceVo(this@ConnectActivity, email, kd.peer.endpoint), EnableIfaceVo::class.java), object : OkHttpUtil.HttpCallback {
                override fun onSuccess(string:String){ handler.sendMessage(handler.obtainMessage(500, null)) }
                override fun onFail(string:String){ handler.sendMessage(handler.obtainMessage(501, null)) }
                override fun onError(string:String){ handler.sendMessage(handler.obtainMessage(501, null)) }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    //report whether the vpn works
    internal fun reportIface(working : Boolean){
        try {
            kd.working = working
            val email = JPreferenceUtil.getString(this@ConnectActivity, "email", "")
            val ip = JPreferenceUtil.getString(this@ConnectActivity, "ip", "")
            OkHttpUtil.sendPostRequest(Domain.reportIface(this@ConnectActivity), Gson().toJson(ReportIfaceVo(this@ConnectActivity, email, ip, kd.peer.endpoint, working), ReportIfaceVo::class.java), object : OkHttpUtil.HttpCallback {
                override fun onSuccess(string:String){ println("reportIface success") }
                override fun onFail(string:String){ println("reportIface fail") }
                override fun onError(string:String){ println("reportIface error") }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sends the current route's endpoint; all three outcomes post 701 and end the disconnect.
     */
    internal fun disableIface(){
        try {
            val email = JPreferenceUtil.getString(this@ConnectActivity, "email", "")
            OkHttpUtil.sendPostRequest(Domain.disableIface(this@ConnectActivity), Gson().toJson(DisableIfaceVo(this@ConnectActivity, email, kd.peer.endpoint), DisableIfaceVo::class.java), object : OkHttpUtil.HttpCallback {
                override fun onSuccess(string:String){ handler.sendMessage(handler.obtainMessage(701, null)) }
                override fun onFail(string:String){ handler.sendMessage(handler.obtainMessage(701, null)) }
                override fun onError(string:String){ handler.sendMessage(handler.obtainMessage(701, null)) }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    //改变keyData, 改变dom，改变tv
    internal fun updateRouter(n:String){
        try{
            if("".equals(n)) kd = Constant.getKeyData(Constant.randomKeyIndex()) else kd = Constant.getKeyData(n)
            kd.isSelected = true
            JPreferenceUtil.saveString(this@ConnectActivity, "name", kd.country)
            val viewFlag = findViewById<NetworkImageView>(R.id.ivFlag)
            viewFlag.setImageUrl(kd.flag)
            val viewRouter = findViewById<TextView>(R.id.tvRouter)
            viewRouter.text = kd.country
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Every stage label, from "[1/4]" to connected, is written into this one status view.
     */
    internal fun statText(stat:String){
        val viewMessage = findViewById<TextView>(R.id.tvStatus)
        viewMessage.text = stat
    }

    //step 1.1, get ip
    internal fun getIp(){
        try {
            OkHttpUtil.sendGetRequest("https://api.ipify.org/", object : OkHttpUtil.HttpCallback {
                override fun onSuccess(string:String){
                    try{
                        // A failure while saving posts 301, which stops the chain just as a failed
                        // request does.
                        JPreferenceUtil.saveString(this@ConnectActivity, "ip", string)
                        handler.sendMessage(handler.obtainMessage(300, null))
                    }catch (i: Exception) {
                        handler.sendMessage(handler.obtainMessage(301, null))
                    }
                }
                override fun onFail(string:String){ handler.sendMessage(handler.obtainMessage(301, null)) }
                override fun onError(string:String){ handler.sendMessage(handler.obtainMessage(301, null)) }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }


    //step 2.1, set ip
    internal fun setIp(){
        try {
            val email = JPreferenceUtil.getString(this@ConnectActivity, "email", "")
            val ip = JPreferenceUtil.getString(this@ConnectActivity, "ip", "")
            OkHttpUtil.sendPostRequest(Domain.setIp(this@ConnectActivity), Gson().toJson(SetIpVo(this@ConnectActivity, email, ip), SetIpVo::class.java), object : OkHttpUtil.HttpCallback {
                override fun onSuccess(string:String){ handler.sendMessage(handler.obtainMessage(400, null)) }
                override fun onFail(string:String){ handler.sendMessage(handler.obtainMessage(400, null)) }
                override fun onError(string:String){ handler.sendMessage(handler.obtainMessage(400, null)) }
            })
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
}

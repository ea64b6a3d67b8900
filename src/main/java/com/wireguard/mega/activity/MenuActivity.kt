/*
 * Shows an account menu: a subscription bar with the time left until the stored expiry, a logo
 * that starts a refresh, and a five-entry list that opens the subscription, coupon, profile and
 * store pages or logs out. The expiry is kept in preferences under "expire" as epoch seconds; the
 * refresh writes it, and setSubscriptionBar reads it, both on message 300 and from the two result
 * launchers. The network callbacks only post message 300 to the handler, which updates the bar and
 * closes the progress cover. Logout clears stored account fields, deletes every tunnel in the
 * background and finishes this activity and those below it with the same affinity.
 */
package com.wireguard.mega.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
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
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.wireguard.android.Application
import com.wireguard.android.R
import com.wireguard.android.util.ErrorMessages
import com.wireguard.mega.adapter.AdapterMenu
import com.wireguard.mega.config.Constant
import com.wireguard.mega.config.Domain
import com.wireguard.mega.model.ModelMenu
import com.wireguard.mega.redirect.vo.SignInVo
import com.wireguard.mega.render.ViewRedCircle
import com.wireguard.mega.util.AlertDialogUtil
import com.wireguard.mega.util.DateTimeUtil
import com.wireguard.mega.util.JPreferenceUtil
import com.wireguard.mega.util.OkHttpUtil
import com.wireguard.mega.util.UdidUtil
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import org.json.JSONObject

class MenuActivity : AppCompatActivity() {


    /**
     * Starts as this and is set to this again in onCreate; updateViaGooglePlay starts its
     * activities through it.
     */
    private var context: Context = this
    private lateinit var listViewMenu: ListView
    private lateinit var adapterMenu: AdapterMenu
    /**
     * The same list instance is handed to the adapter, so initMenuItem refills it in place and
     * only has to notify the adapter.
     */
    private val listMenu: ArrayList<ModelMenu> = ArrayList()

    // 100: rebuild menu, 200: open store page, 300: refresh finished
    private val handler: Handler = object : Handler() {
        // Handler() binds to the Looper of the thread that builds this field, the main thread for
        // an activity. Callbacks from other threads can therefore post here and have their UI work
        // run there.
        override fun handleMessage(msg: Message) {
            when(msg.what){
                100->{
                    initMenuItem(false)
                }

                200->{
                    updateViaGooglePlay()
                    return
                }

                300->{
                    setSubscriptionBar()
                    val pbCover=findViewById<ProgressBar>(R.id.pbCover)
                    val ivLogo=findViewById<ImageView>(R.id.ivLogo)
                    ivLogo.setImageDrawable(getDrawable(R.drawable.refresh_data))
                    Constant.initData(this@MenuActivity)
                    pbCover.visibility=View.INVISIBLE
                    // msg.obj is null on a successful refresh, which falls back to the default
                    // refreshed text; failure paths put their own string in obj.
                    AlertDialogUtil.alertDialog(this@MenuActivity,getString(R.string.pop_title_note),msg.obj as? String ?: getString(R.string.pop_msg_refreshed),getString(R.string.pop_btn_ok)){ dialog, which -> dialog.dismiss() }
                }


            }
            super.handleMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        context=this
        initView()
    }



    private fun initView(){

        val ivBack=findViewById<ImageView>(R.id.ivBack)
        // The pressed image is shown on touch down, and touch up restores it (both only on API 23
        // and above) and finishes with RESULT_OK. The listener always consumes the event.
        ivBack.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ivBack.setImageDrawable(getDrawable(R.drawable.backward_press))
                }
            } else if (event.action == MotionEvent.ACTION_UP) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ivBack.setImageDrawable(getDrawable(R.drawable.backward))
                }
                setResult(RESULT_OK,Intent())
                finish()
            }
            true
        }

        val pbCover=findViewById<ProgressBar>(R.id.pbCover)
        val ivLogo=findViewById<ImageView>(R.id.ivLogo)
        // The logo is swapped and the cover shown before the request starts; handler case 300
        // swaps it back and hides the cover.
        ivLogo.setOnClickListener {
            ivLogo.setImageDrawable(getDrawable(R.drawable.sign_logo))
            pbCover.visibility=View.VISIBLE
            doRefresh()
        }

        setSubscriptionBar()


        listViewMenu= findViewById(R.id.lvMenu)
        // Positions match the order in which initMenuItem adds entries 0 to 4; reordering one
        // without the other opens the wrong screen.
        listViewMenu.setOnItemClickListener { parent, view, position, id ->
            when(position){
                0->doSubscribe()
                1->doApply()
                2->doProfile()
                3->doUpdate()
                4->doLogout()
            }
        }
        adapterMenu= AdapterMenu(this, listMenu)
        listViewMenu.adapter=adapterMenu
        initMenuItem(false)

    }


    /**
     * Example: expiry 190,800 s from now gives dat = 2 and hou = 53, so the hint is visible and
     * the text is "2 days". 30 hours left gives dat = 1 and is shown as "30 hours". 30 hours past
     * gives dat = -1 and "-30 hours", since Long division truncates toward zero. With no stored
     * expiry (-1), the difference is far negative, so the hint is shown, the days are negative and
     * the date is blank.
     */
    private fun setSubscriptionBar(){
        val ivHint=findViewById<ViewRedCircle>(R.id.ivHint)
        val exp=JPreferenceUtil.getInt(this, "expire",-1)
        val sec: Long = exp.toLong()-System.currentTimeMillis()/1000
        val dat=sec/(24*3600)
        val hou=sec/3600
        // The red hint appears once three whole days or fewer remain, including any time after
        // expiry.
        if(dat>3){
            ivHint.visibility=View.INVISIBLE
        }else{
            ivHint.visibility=View.VISIBLE
        }
        val tvDate=findViewById<TextView>(R.id.tv_date)
        val tvDays=findViewById<TextView>(R.id.tv_days)
        // Hours are used while the remaining time is under two days either side of zero, where a
        // day count would read 1, 0 or -1.
        if(dat in (-1..1)){
            tvDays.text=if(hou>=0) "$hou hours" else "-${-hou} hours"
        }else{
            tvDays.text=if(dat>=0) "$dat days" else "-${-dat} days"
        }
        tvDate.text=if(exp<0) "" else DateTimeUtil.formatDateSec(exp)
    }


    /**
     * Any result comes back through subsLauncher, which refreshes the bar.
     */
    private fun doSubscribe(){
        try {
            val intent=Intent(this, SubsActivity::class.java)
            subsLauncher.launch(intent)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun doApply(){
        val intent=Intent(this, CouponActivity::class.java)
        couponLauncher.launch(intent)
    }

    private fun doProfile(){
        startActivity(Intent(this, ProfileActivity::class.java))
    }
    private fun doUpdate(){
        updateViaGooglePlay()
    }

    /**
     * Tries the market: scheme first; if no app handles it, opens the web store page. The fallback
     * startActivity is not wrapped in a try.
     */
    private fun updateViaGooglePlay() {
        val packageName = context.packageName
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (anfe: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }



    /**
     * Only the OK button clears the saved min, email, keyJson and name values and starts deleting
     * tunnels; Cancel just closes the dialog.
     */
    private fun doLogout(){
        AlertDialogUtil.alertDialog(this,getString(R.string.pop_title_warning),getString(R.string.pop_msg_logout),getString(R.string.pop_btn_ok),{ dialog, which ->
            JPreferenceUtil.saveInt(this, "min",0)
            JPreferenceUtil.saveString(this, "email","")
            JPreferenceUtil.saveString(this, "keyJson","")
            JPreferenceUtil.saveString(this, "name","")
            // finishAffinity below destroys this screen; NonCancellable keeps its scope's end from
            // cutting the wait short and reporting that as a failure.
            lifecycleScope.launch(NonCancellable) {
                try {
                    val futures = Application.getTunnelManager().getTunnels().map { tunnel ->
                        async(SupervisorJob()) { tunnel.deleteAsync() }
                    }
                    futures.awaitAll()
                    onTunnelDeletionFinished(futures.size, null)
                } catch (e: Throwable) {
                    onTunnelDeletionFinished(0, e)
                }
            }
            dialog.dismiss()
            finishAffinity()
        },getString(R.string.pop_btn_cancel),{ dialog, which -> dialog.dismiss() })
    }

    /**
     * Uses the Application context for resources and the toast because the activity has usually
     * been finished by the time deletion ends.
     */
    fun onTunnelDeletionFinished(count: Int, throwable: Throwable?) {
        val message: String
        if (throwable == null) {
            message = Application.get().resources.getQuantityString(R.plurals.delete_success, count, count)
        } else {
            val error = ErrorMessages[throwable]
            message = Application.get().resources.getQuantityString(R.plurals.delete_error, count, count, error)
        }
        Toast.makeText(Application.get(), message, Toast.LENGTH_SHORT).show()
    }






    /**
     * Rebuilds all five entries from scratch; only the update entry carries hasNewVersion, and
     * each entry stores its position as its last argument.
     */
    private fun initMenuItem(hasNewVersion: Boolean){
        listMenu.clear()
        for(i in 0..4){
            when(i){
                0->{
                    listMenu.add(ModelMenu("",getString(R.string.menu_item_subs),0,false,i))
                }
                1->{
                    listMenu.add(ModelMenu("",getString(R.string.menu_item_apply),0,false,i))
                }
                2->{
                    listMenu.add(ModelMenu("",getString(R.string.menu_item_profile),0,false,i))
                }
                3->{
                    listMenu.add(ModelMenu("",getString(R.string.menu_item_update),0,hasNewVersion,i))
                }
                4->{
                    listMenu.add(ModelMenu("",getString(R.string.menu_item_logout),0,false,i))
                }
                else->{}
            }
        }
        adapterMenu.notifyDataSetChanged()
    }




    /**
     * Sends an auto sign-in request built from a SignInVo with empty strings, serialized by Gson
     * and posted to Domain.signAuto.
     */
    private fun doRefresh(){
        val uuid: String? = UdidUtil.getUniqueIdentifier(this)
        // An identifier that is missing or shorter than 8 characters stops the refresh before any
        // request is sent; 300 still puts the logo and the progress bar back.
        if (uuid == null || uuid.length < 8) {
            handler.sendMessage(handler.obtainMessage(300, getString(R.string.toast_valid_uuid)))
            return
        }
        try {
            val vo=SignInVo(this, "", "")
            val jsonVO: String= Gson().toJson(vo, SignInVo::class.java)
            OkHttpUtil.sendPostRequest(Domain.signAuto(this), jsonVO, object : OkHttpUtil.HttpCallback {
                @Throws(java.lang.Exception::class)
                override fun onSuccess(response: String) {
                    val json = JSONObject(response)
                    val data = json.getJSONObject("data")
                    // The server value is in milliseconds and is stored as whole seconds in an
                    // Int. For example, 86,400,000 ms becomes 86,400, which is the unit
                    // setSubscriptionBar compares against the current time.
                    val expiration: Long = data.getLong("expiration")
                    JPreferenceUtil.saveInt(this@MenuActivity,"expire",(expiration/1000).toInt())
                    // The whole data object is kept as a JSON string under keyJson, the same key
                    // logout blanks.
                    val keyJson: String = data.toString()
                    JPreferenceUtil.saveString(this@MenuActivity,"keyJson",keyJson)
                    // Every outcome (success, fail or error) posts 300, so the cover progress bar
                    // is hidden and the menu is rebuilt whichever way the request ends; a failure
                    // brings the text that its dialog shows.
                    handler.sendMessage(handler.obtainMessage(300, null))
                }

                override fun onFail(response: String) {
                    handler.sendMessage(handler.obtainMessage(300, getString(R.string.toast_load_data_failed)))
                }

                override fun onError(error: String) {
                    handler.sendMessage(handler.obtainMessage(300, getString(R.string.pop_msg_blocked)))
                }
            })
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Registered as a field initializer, so registration happens during construction, before the
     * activity is started, as registerForActivityResult requires.
     */
    private val couponLauncher=
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if(it.resultCode== RESULT_OK){
                // A missing extra or missing data counts as updated; only an explicit false skips
                // the bar refresh, and non-OK results are ignored.
                val updated:Boolean=it.data?.getBooleanExtra("updated",true)?:true
                if(updated){
                    setSubscriptionBar()
                }
            }
        }

    /**
     * Same handling as couponLauncher: an OK result refreshes the bar unless "updated" is
     * explicitly false.
     */
    private val subsLauncher=
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if(it.resultCode== RESULT_OK){
                val updated:Boolean=it.data?.getBooleanExtra("updated",true)?:true
                if(updated){
                    setSubscriptionBar()
                }
            }
        }




}

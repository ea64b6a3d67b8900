/*
 * Signs a user in with email and password, turns the JSON reply into WireGuard configs, and
 * creates one tunnel per returned key. onRequestGetKeysViaEmailPw posts the credentials and passes
 * a non-null JSON reply to tunnelFromJObject. That method stores the expiry and a per-tunnel flag
 * in preferences, parses each config and launches tunnel creation. Only the last entry goes
 * through onTunnelCreated, which reports the result, pops this screen and selects the new tunnel.
 * The binding carries the config, email and password shown in the view, and is null from
 * onDestroyView until the next onCreateView.
 */
package com.wireguard.android.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.os.BundleCompat
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.wireguard.android.Application
import com.wireguard.android.R
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.TunnelLoaderFragmentBinding
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.AdminKnobs
import com.wireguard.android.util.BiometricAuthenticator
import com.wireguard.android.util.ErrorMessages
import com.wireguard.android.util.HttpUtil
import com.wireguard.android.viewmodel.ConfigProxy
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.mega.util.CheckUtil
import com.wireguard.mega.util.JPreferenceUtil
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch
import org.json.JSONObject

class TunnelLoaderFragment : BaseFragment(), MenuProvider {
    /**
     * Null outside the view lifecycle, so UI work after the view is gone is skipped through the
     * safe calls.
     */
    private var binding: TunnelLoaderFragmentBinding? = null
    /**
     * Set once a biometric check succeeds or is unavailable, so later key fields in this fragment
     * reveal without prompting again.
     */
    private var haveShownKeys = false
    /**
     * True while a biometric prompt is open, so focus events cannot stack a second prompt.
     */
    private var showingAuthenticator = false
    /**
     * Set by selection changes and by a successful create; onFinished copies it to selectedTunnel.
     */
    internal var tunnel: ObservableTunnel? = null
    /**
     * Holds the config most recently parsed by tunnelFromJObject, and the create calls pass this
     * field.
     */
    internal var newConfig: Config? = null

    private fun onConfigLoaded(config: Config) {
        binding?.config = ConfigProxy(config)
    }
    /**
     * Falls back to the application context when detached. On failure it prefers a Snackbar on the
     * view and uses a toast only when the binding is gone.
     */
    private fun onConfigSaved(savedTunnel: Tunnel, throwable: Throwable?) {
        val activity = activity ?: Application.get()
        if (throwable == null) {
            val message = activity.getString(R.string.config_save_success, savedTunnel.name)
            Log.d(TAG, message)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            onFinished()
        } else {
            val error = ErrorMessages.get(throwable)
            val message = activity.getString(R.string.config_save_error, savedTunnel.name, error)
            Log.e(TAG, message, throwable)
            binding?.let { Snackbar.make(it.mainContainer, message, Snackbar.LENGTH_LONG).show() }
                ?: Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.config_loader, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The end icon on the private key field generates a new key pair on the bound config, and
        // does nothing while no config is bound.
        binding = TunnelLoaderFragmentBinding.inflate(inflater, container, false).apply {
            executePendingBindings()
            privateKeyTextLayout.setEndIconOnClickListener {
                config?.`interface`?.generateKeyPair()
            }
        }
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the menu appears only while the view is resumed and is
        // removed with the view.
        requireActivity().addMenuProvider(this, viewLifecycleOwner, Lifecycle.State.RESUMED)
        val context = requireContext()
        // The binding is non-null here because onCreateView has just assigned it. Both fields
        // default to empty strings when nothing has been saved.
        binding!!.apply {
            email = JPreferenceUtil.getString(context, "email", "")
            password = JPreferenceUtil.getString(context, "password", "")
        }
    }

    override fun onDestroyView() {
        // Clears the FLAG_SECURE that showPrivateKey may have set, so the window can be captured
        // again after leaving.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        binding = null
        super.onDestroyView()
    }

    /**
     * Hides the soft keyboard for the focused view, pops this fragment synchronously, then makes
     * tunnel the selected tunnel, assigning only when it differs.
     */
    private fun onFinished() {
        // When detached it returns at once, so nothing is popped.
        val activity = activity ?: return
        val currentFocus = activity.currentFocus
        if (currentFocus != null) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
        parentFragmentManager.popBackStackImmediate()
        if (selectedTunnel != tunnel) {
            selectedTunnel = tunnel
        }
    }
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Opens the page in a browser. Any failure, such as no app handling ACTION_VIEW, becomes a
        // toast, and the item is still reported as handled.
        if (menuItem.itemId == R.id.menu_action_load) {
            val intent = Intent(Intent.ACTION_VIEW,Uri.parse("https://app.vpn-portal.example/"))
            try { startActivity(intent) }
            catch (e: Throwable) { Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show() }
            return true
        }
        return false
    }
/**
 * Expects "expiration" and a "userkeys" array. Each entry holds "Interface" and "Peer" as JSON
 * strings, so they are parsed a second time. A missing key throws, the outer catch stops the loop,
 * and creations already launched for earlier entries carry on.
 */
internal fun tunnelFromJObject(jsonObject: JSONObject){
        try {
        // Written before the loop, so the expiry is stored even if every key later fails.
        saveExpiration(jsonObject.getLong("expiration"))
        val userkeysArray = jsonObject.getJSONArray("userkeys")
        for (i in 0 until userkeysArray.length()) {
                val userObject = userkeysArray.getJSONObject(i)
                // Each get call throws JSONException when its key is missing or has the wrong
                // type, and that aborts all remaining entries.
                val id = userObject.getInt("id")
                var tunnelname = userObject.getString("_Interface_Name")
                val routerID = userObject.getString("RouterID")
                val user = userObject.getInt("User")
                val port = userObject.getInt("port")
                val interfaceObject = userObject.getString("Interface")
                val interfaceJson = JSONObject(interfaceObject)
                val Address = interfaceJson.getString("Address")
                val ListenPort = interfaceJson.getInt("ListenPort")
                val PrivateKey = interfaceJson.getString("PrivateKey")
                val DNS = interfaceJson.getString("DNS")
                val Peer = userObject.getString("Peer")
                val peerJson = JSONObject(Peer)
                val AllowedIPs = peerJson.getString("AllowedIPs")
                val Endpoint = peerJson.getString("Endpoint")
                val PublicKey = peerJson.getString("PublicKey")
                val Country = userObject.getString("Country")
                val Flag = userObject.getString("Flag")
                val configContent = "[Interface]\n" +
                        "Address = $Address\n" +
                        "ListenPort = $ListenPort\n" +
                        "PrivateKey = $PrivateKey\n" +
                        "DNS = $DNS\n" +
                        "[Peer]\n" +
                        "PublicKey = $PublicKey\n" +
                        "AllowedIPs = $AllowedIPs\n" +
                        "Endpoint = $Endpoint"
                // For example, "United States" becomes "United-States". Two entries with the same
                // country map to the same tunnel name and the same preference key.
                val tunnelName = Country.replace(' ', '-')
            // The flag is stored under the tunnel name as its preference key.
            saveNameFlag(tunnelName,Flag)
            println(tunnelName)
            println(Flag)


                val stream = ByteArrayInputStream(configContent.toByteArray(StandardCharsets.UTF_8))
                // BadConfigException and IOException are rewrapped as IllegalArgumentException and
                // any other error is rethrown; the outer catch turns both into a toast.
                val config = try {
                Config.parse(stream)
                    } catch (e: Throwable) {
                if (e is BadConfigException || e is IOException)
                throw IllegalArgumentException("Invalid config passed to ${javaClass.simpleName}", e)
                throw e
            }
                newConfig = config

            // Only the last key goes through onTunnelCreated, which closes the loader
            requireActivity().lifecycleScope.launch {
                // The index is checked against the last position. With one key, i = 0 equals
                // length - 1 = 0, so that single entry takes the closing path. With an empty array
                // nothing launches and the screen stays open.
                if(i != userkeysArray.length() - 1){
                try {
                    // requireContext throws IllegalStateException once the fragment is detached,
                    // so creation is skipped and the error is toasted.
                    requireContext()
                    Application.getTunnelManager().create(tunnelName, newConfig)
                }
                catch (e: Throwable) { Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show() }
            } else {
                Log.d(TAG, "Attempting to create new tunnel $tunnelName")
                val tunnelManager = Application.getTunnelManager()
                try {
                    requireContext()
                    onTunnelCreated(tunnelManager.create(tunnelName, newConfig), null)
                }
                catch (e: Throwable) {
                    Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show()
                    // Passing a null tunnel with the error makes onTunnelCreated show its failure
                    // message as well as this toast.
                    onTunnelCreated(null, e)
                }
            } }
            }

        } catch (e: Exception) {
            Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show() // Show the error message as a Toast
            e.printStackTrace()
        }
    }
   /**
    * Writes the currently bound fields, or empty strings when the view is gone.
    */
   internal fun saveEmailPw(){
        val context = requireContext()
        JPreferenceUtil.saveString(context,"email",binding?.email ?: "")
        JPreferenceUtil.saveString(context,"password",binding?.password ?: "")
    }
    private fun saveExpiration(exp:Long){
        val context = requireContext()
        // Divides by 1000 with integer division, so 1700000000123 becomes 1700000000. toInt wraps
        // any quotient above Int.MAX_VALUE.
        val intExp = (exp / 1000).toInt()
        JPreferenceUtil.saveInt(context,"expire",intExp)
    }
    private fun saveNameFlag(name:String,flag:String?){
        val context = requireContext()
        // A null flag is stored as an empty string.
        JPreferenceUtil.saveString(context,name,flag ?: "")
    }
    /**
     * Checks that both fields are non-empty and the email is well formed, then posts them. In the
     * callback, a null response shows a network error and null parsed JSON shows a hint. Otherwise
     * the credentials are saved and the tunnels loaded, so the credentials are stored only after a
     * usable reply.
     */
    fun onRequestGetKeysViaEmailPw(@Suppress("UNUSED_PARAMETER") view: View) {
        try {
        if (binding?.email?.length ?: 0 <= 0 || binding?.password?.length ?: 0 <= 0) {
            Toast.makeText(context,"Email and Password required",Toast.LENGTH_LONG).show()
            return
        }
        else{
            if (CheckUtil.isValidEmail(binding!!.email)) {
                val loginUrl = "https://api.vpn-portal.example/api:APP_ID/auth/login_0"
                // Building the body with JSONObject escapes quotes or backslashes in the
                // credentials.
                val loginBody = JSONObject().put("email", binding!!.email).put("password", binding!!.password).toString()
                HttpUtil.sendPostRequest(loginUrl, loginBody) { response ->
                        if (response != null) {HttpUtil.handleJsonResponse(response) { jsonObject ->
                                if(jsonObject != null){
                                saveEmailPw()
                                tunnelFromJObject(jsonObject)
                                }
                                else {Toast.makeText(context,"Nothing loaded, \ncheck your Email by the button above",Toast.LENGTH_LONG).show()}
                            } } else {Toast.makeText(context,"Network Error",Toast.LENGTH_LONG).show()}
                }
            } else {
                Toast.makeText(context,"Valid Email address required",Toast.LENGTH_LONG).show()
                return
            }
        }
        } catch (e: Exception) {
            Toast.makeText(context, ErrorMessages.get(e), Toast.LENGTH_SHORT).show() // Show the error message as a Toast
            e.printStackTrace()
        }
    }
    fun onRequestSetExcludedIncludedApplications(@Suppress("UNUSED_PARAMETER") view: View) {
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the edited proxy and the tunnel name so onViewStateRestored can tell whether the
        // selection changed meanwhile.
        binding?.let { outState.putParcelable(KEY_LOCAL_CONFIG, it.config) }
        outState.putString(KEY_ORIGINAL_NAME, tunnel?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?) {
        tunnel = newTunnel
        val binding = binding ?: return
        // Binds a blank proxy before the async load so the previous tunnel's values are not shown.
        // A failed load is ignored and leaves the blank form.
        binding.config = ConfigProxy()
        if (tunnel != null) {
            binding.setName(tunnel!!.name)
            lifecycleScope.launch {
                try { onConfigLoaded(tunnel!!.getConfigAsync()) }
                catch (ignored: Throwable) {}
            }
        } else binding.setName("")
    }

    /**
     * On success it adopts the new tunnel, reports it and closes the screen. On failure it keeps
     * the screen open and shows the error.
     */
    internal fun onTunnelCreated(newTunnel: ObservableTunnel?, throwable: Throwable?) {
        val activity = activity ?: Application.get()
        if (throwable == null) {
            tunnel = newTunnel
            val message = activity.getString(R.string.tunnel_create_success, tunnel!!.name)
            Log.d(TAG, message)
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            onFinished()
        } else {
            val error = ErrorMessages.get(throwable)
            val message = activity.getString(R.string.tunnel_create_error, error)
            Log.e(TAG, message, throwable)
            binding?.let { Snackbar.make(it.mainContainer, message, Snackbar.LENGTH_LONG).show() }
                ?: Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stops after reporting a failed rename. Otherwise it writes the config to the renamed tunnel
     * and reports through onConfigSaved either way.
     */
    private suspend fun onTunnelRenamed(renamedTunnel: ObservableTunnel, newConfig: Config?, throwable: Throwable?) {
        val activity = activity ?: Application.get()
        if (throwable != null) {
            val error = ErrorMessages.get(throwable)
            val message = activity.getString(R.string.tunnel_rename_error, error)
            Log.e(TAG, message, throwable)
            binding?.let { Snackbar.make(it.mainContainer, message, Snackbar.LENGTH_LONG).show() }
                ?: Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            return
        }
        val message = activity.getString(R.string.tunnel_rename_success, renamedTunnel.name)
        Log.d(TAG, message)
        Log.d(TAG, "Attempting to save config of renamed tunnel ${tunnel!!.name}")
        try { renamedTunnel.setConfigAsync(newConfig) }
        catch (e: Throwable) {
            onConfigSaved(renamedTunnel, e)
            return
        }
        try { onConfigSaved(renamedTunnel, null) }
        catch (e: Throwable) { onConfigSaved(renamedTunnel, e) }
    }

    /**
     * With no saved state it loads from the current selection. Otherwise it restores the edited
     * proxy, unless the selected tunnel's name differs from the saved one, in which case that
     * tunnel is reloaded.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        binding ?: return
        binding!!.fragment = this
        if (savedInstanceState == null) onSelectedTunnelChanged(null, selectedTunnel)
        else {
            tunnel = selectedTunnel
            // Requires KEY_LOCAL_CONFIG in the bundle, which onSaveInstanceState writes only when
            // a binding existed.
            val config = BundleCompat.getParcelable(savedInstanceState, KEY_LOCAL_CONFIG, ConfigProxy::class.java)!!
            val name = savedInstanceState.getString(KEY_ORIGINAL_NAME)
            if (tunnel != null) {
                if (tunnel!!.name != name) onSelectedTunnelChanged(null, tunnel)
                else binding!!.config = config
            } else binding!!.config = config
        }
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * A click is handled as gaining focus, so tapping an already focused field can still reveal
     * it.
     */
    fun onKeyClick(view: View) {
        onKeyFocusChange(view, true)
    }

    /**
     * A field already in the visible-password input type counts as revealed. Revealing a non-empty
     * field first needs a biometric check, and when the admin knob disables export it stays
     * hidden. Empty fields are revealed directly.
     */
    fun onKeyFocusChange(view: View, isFocused: Boolean) {
        if (!isFocused || showingAuthenticator) return
        val editText = view as? EditText ?: return
        if (editText.inputType == (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) return
        if (!haveShownKeys && editText.text.isNotEmpty()) {
            if (AdminKnobs.disableConfigExport) return
            showingAuthenticator = true
            BiometricAuthenticator.authenticate(R.string.biometric_prompt_private_key_title, this) {
                showingAuthenticator = false
                when (it) {
                    is BiometricAuthenticator.Result.Failure -> binding!!.let { b -> Snackbar.make(b.mainContainer, it.message, Snackbar.LENGTH_SHORT).show() }
                    is BiometricAuthenticator.Result.Cancelled -> {}
                    is BiometricAuthenticator.Result.Success, is BiometricAuthenticator.Result.HardwareUnavailableOrDisabled -> {
                        haveShownKeys = true
                        showPrivateKey(editText)
                    }
                }
            }
        } else showPrivateKey(editText)
    }

    /**
     * FLAG_SECURE blocks screenshots and recents previews while a key is readable, and the input
     * type change shows the text as plain characters.
     */
    private fun showPrivateKey(edit: EditText) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        edit.inputType = (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
    }

    /**
     * The two keys name saved-state entries, and TAG labels this class's log lines.
     */
    companion object {
        private const val KEY_LOCAL_CONFIG = "local_config"
        private const val KEY_ORIGINAL_NAME = "original_name"
        private const val TAG = "WireGuard/TunnelLoaderFragment"
    }
}

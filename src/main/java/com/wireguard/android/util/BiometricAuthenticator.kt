/*
 * Puts an action behind a biometric or device-credential prompt and reports the outcome as a
 * Result through the callback. It first asks BiometricManager whether those authenticators can be
 * used and answers HardwareUnavailableOrDisabled at once if not. Otherwise it shows a
 * BiometricPrompt tied to the fragment and maps its error codes to Cancelled,
 * HardwareUnavailableOrDisabled or Failure.
 */
package com.wireguard.android.util

import androidx.annotation.StringRes
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object BiometricAuthenticator {
    /**
     * Weak biometrics or the device PIN, pattern or password are accepted. Because device
     * credentials are allowed, the prompt has no negative button set.
     */
    private const val ALLOWED_AUTHENTICATORS = Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL

    sealed class Result {
        object Success : Result()
        data class Failure(val message: CharSequence) : Result()
        object HardwareUnavailableOrDisabled : Result()
        object Cancelled : Result()
    }

    fun authenticate(@StringRes dialogTitleRes: Int, fragment: Fragment, callback: (Result) -> Unit) {
        val context = fragment.requireContext()
        // Any answer other than BIOMETRIC_SUCCESS ends here without showing a prompt.
        if (BiometricManager.from(context).canAuthenticate(ALLOWED_AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            callback(Result.HardwareUnavailableOrDisabled)
            return
        }
        val authCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                callback(
                    when (errorCode) {
                        // Dismissals by the user or the system count as Cancelled, not as Failure.
                        BiometricPrompt.ERROR_CANCELED, BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> Result.Cancelled
                        // Hardware or enrolment problems found only once the prompt runs give the
                        // same result as the check above.
                        BiometricPrompt.ERROR_HW_NOT_PRESENT, BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_NO_BIOMETRICS, BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> Result.HardwareUnavailableOrDisabled
                        else -> Result.Failure(errString)
                    }
                )
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                callback(Result.Success)
            }
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(fragment.getString(dialogTitleRes))
            .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
            .build()
        // Callbacks run on the main executor, so callers may update views in them.
        BiometricPrompt(fragment, ContextCompat.getMainExecutor(context), authCallback).authenticate(promptInfo)
    }
}

/*
 * Checks whether the device can authenticate with a strong biometric or the device credential, and
 * shows a system prompt that reports the outcome through two callbacks. Both methods use the same
 * authenticator mask, so the availability check matches what the prompt accepts.
 */
package com.mivevik.app

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricHelper {

    /**
     * Because DEVICE_CREDENTIAL is allowed, the prompt builder below must not be given a negative
     * button.
     */
    private const val AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    fun isAvailable(activity: FragmentActivity): Boolean {
        val result = BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS)
        // Any status other than success, such as no enrolled biometric or no hardware, gives
        // false.
        return result == BiometricManager.BIOMETRIC_SUCCESS
    }

    fun authenticate(
        activity: FragmentActivity,
        title: String = "Sign in to Playdeck",
        subtitle: String = "Use your fingerprint or face to continue",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Callbacks run on the main thread, so onSuccess and onError may touch views directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }
                // A user cancel also arrives here as an error. A rejected fingerprint goes to the
                // unoverridden onAuthenticationFailed and keeps the prompt open.
                override fun onAuthenticationError(code: Int, msg: CharSequence) {
                    onError(msg.toString())
                }
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        prompt.authenticate(info)
    }
}

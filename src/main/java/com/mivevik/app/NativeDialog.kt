/*
 * Shows three modal dialogs (a one-button notice, a Cancel/Confirm choice and a one-line text
 * prompt), each built and shown on the activity's UI thread with back and outside taps disabled,
 * so only a button closes it. Every method still runs a callback when no dialog can appear: alert
 * runs onOk, while confirm and prompt run onCancel, both when the activity is finishing and when
 * building or showing throws.
 */
package com.mivevik.app

import android.app.Activity
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Themed modal dialogs (MaterialAlertDialog) matching the Play2N look. */
object NativeDialog {

    /** Single-OK info modal. Calls onOk after the user dismisses, or right away if it can't be shown. */
    fun alert(activity: Activity, message: String, onOk: (() -> Unit)? = null) {
        // A finishing activity gets no dialog; the callback runs at once, on the caller's thread.
        if (activity.isFinishing) { onOk?.invoke(); return }
        // runOnUiThread runs inline when already on the main thread and otherwise posts, so
        // callbacks may fire after this method returns.
        activity.runOnUiThread {
            try {
                MaterialAlertDialogBuilder(activity, R.style.Theme_Play2N_Dialog)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK") { d, _ -> d.dismiss(); onOk?.invoke() }
                    .show()
            } catch (_: Throwable) {
                // Flows waiting on onOk keep going even if the dialog fails to show.
                onOk?.invoke()
            }
        }
    }

    /** Yes/No confirm modal. Calls onOk on confirm, onCancel on cancel. */
    fun confirm(activity: Activity, message: String, onOk: () -> Unit, onCancel: () -> Unit) {
        // A dialog that can't appear counts as a refusal, so onOk never runs without the user
        // confirming.
        if (activity.isFinishing) { onCancel(); return }
        activity.runOnUiThread {
            try {
                MaterialAlertDialogBuilder(activity, R.style.Theme_Play2N_Dialog)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onCancel() }
                    .setPositiveButton("Confirm") { d, _ -> d.dismiss(); onOk() }
                    .show()
            } catch (_: Throwable) {
                onCancel()
            }
        }
    }

    /** Text-input modal. Calls onOk(text) or onCancel. */
    fun prompt(
        activity: Activity,
        message: String,
        defaultValue: String,
        onOk: (String) -> Unit,
        onCancel: () -> Unit,
    ) {
        if (activity.isFinishing) { onCancel(); return }
        activity.runOnUiThread {
            try {
                val input = EditText(activity).apply {
                    inputType = InputType.TYPE_CLASS_TEXT
                    setText(defaultValue)
                    // Puts the caret after the default text, e.g. at 3 for "abc", so typing
                    // appends.
                    setSelection(text.length)
                    isSingleLine = true
                }
                // Padding so the EditText doesn't hug the edges
                val pad = (activity.resources.displayMetrics.density * 20).toInt()
                // With density 2.0, pad is 40px, giving 40px sides, 20px top and no bottom
                // padding.
                val container = FrameLayout(activity).apply {
                    val lp = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    ).apply { gravity = Gravity.CENTER }
                    addView(input, lp)
                    setPadding(pad, pad / 2, pad, 0)
                }
                // OK reads the field when pressed, so an untouched field returns defaultValue.
                MaterialAlertDialogBuilder(activity, R.style.Theme_Play2N_Dialog)
                    .setMessage(message)
                    .setView(container)
                    .setCancelable(false)
                    .setNegativeButton("Cancel") { d, _ -> d.dismiss(); onCancel() }
                    .setPositiveButton("OK") { d, _ -> d.dismiss(); onOk(input.text.toString()) }
                    .show()
            } catch (_: Throwable) {
                // Same fallback as confirm: a failed prompt reports onCancel.
                onCancel()
            }
        }
    }
}

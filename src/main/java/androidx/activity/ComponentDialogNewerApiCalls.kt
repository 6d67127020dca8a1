/*
 * Static helpers that each wrap one framework call: building a notification channel, reading a
 * dialog's back dispatcher, setting a configuration's color mode, or casting an untyped object to
 * a framework callback type. The methods share no state, and @JvmStatic lets Java call them
 * without the object instance.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.res.Configuration
import android.view.WindowInsetsAnimationControlListener
import android.view.autofill.AutofillManager.AutofillCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogNewerApiCalls {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence?, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(obj: Any?): WindowInsetsAnimationControlListener? {
        // Null casts to null; a non-null object of another type throws ClassCastException.
        return obj as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun asAutofillCallback(obj: Any?): AutofillCallback? {
        return obj as AutofillCallback?
    }

    @JvmStatic
    fun asOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? {
        return obj as OnBackInvokedCallback?
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's configuration in place.
        configuration.colorMode = colorMode
    }
}

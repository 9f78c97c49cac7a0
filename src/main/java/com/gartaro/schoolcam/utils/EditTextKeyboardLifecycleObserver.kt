/*
 * Shows the soft keyboard for an EditText when the observed lifecycle resumes and hides it on
 * pause. It holds the view only weakly, so it does not keep the view alive.
 */
package com.gartaro.schoolcam.utils

import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import java.lang.ref.WeakReference

class EditTextKeyboardLifecycleObserver(private val editText: WeakReference<out EditText>) : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun openKeyboard() {
        // The show is delayed by 100 ms, and the reference is read again inside the runnable
        // because the view may be gone by then.
        editText.get()?.postDelayed({
            editText.get()?.showKeyboard()
        }, 100)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun closeKeyboard() {
        editText.get()?.hideKeyboard()
    }
}

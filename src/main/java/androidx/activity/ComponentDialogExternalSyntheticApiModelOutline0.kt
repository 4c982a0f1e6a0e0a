/*
 * Holds static helpers that each read or write one property on the object passed as the first
 * argument. Callers reach these members through a plain static call, and no state is kept between
 * calls, so they can run in any order.
 */
package androidx.activity

import android.content.res.Configuration
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher

import androidx.constraintlayout.helper.widget.Layer

public object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun getElevation(receiver: Layer): Float {
        return receiver.elevation
    }

    @JvmStatic
    public fun getOnBackInvokedDispatcher(receiver: ComponentDialog): OnBackInvokedDispatcher {
        return receiver.onBackInvokedDispatcher
    }

    /**
     * Writes into the given Configuration itself, so every later reader of that object sees the
     * new color mode.
     */
    @JvmStatic
    public fun setColorMode(receiver: Configuration, colorMode: Int) {
        receiver.colorMode = colorMode
    }

    @JvmStatic
    public fun setLayoutInDisplayCutoutMode(
        receiver: WindowManager.LayoutParams,
        layoutInDisplayCutoutMode: Int
    ) {
        receiver.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }
}

/*
 * Holds static pass-through helpers that each make exactly one call on the object passed first and
 * return its result unchanged. They cover a job service (its application, its context and
 * reporting that a job is finished) and outline, shadow, focus and foreground properties of
 * several Material views. There is no shared state and no required call order. Nullable return
 * types such as Application? leave any null check to the caller.
 */
package androidx.work.impl.utils

import android.animation.StateListAnimator
import android.app.Application
import android.app.job.JobParameters
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewOutlineProvider

import androidx.work.impl.background.systemjob.SystemJobService

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip

public object `NetworkApi21$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    public fun getApplication(receiver: SystemJobService): Application? {
        return receiver.application
    }

    @JvmStatic
    public fun getApplicationContext(receiver: SystemJobService): Context? {
        return receiver.applicationContext
    }

    @JvmStatic
    public fun getForeground(receiver: AppBarLayout): Drawable? {
        return receiver.foreground
    }

    @JvmStatic
    public fun getOutlineProvider(receiver: AppBarLayout): ViewOutlineProvider? {
        return receiver.outlineProvider
    }

    @JvmStatic
    public fun getStateListAnimator(receiver: AppBarLayout): StateListAnimator? {
        return receiver.stateListAnimator
    }

    @JvmStatic
    public fun invalidateOutline(receiver: Chip) {
        receiver.invalidateOutline()
    }

    /**
     * Reports to the job scheduler that the work for these parameters is done; the params should
     * be the ones the service received for that job. Passing true for needsReschedule asks the
     * scheduler to run the job again later.
     */
    @JvmStatic
    public fun jobFinished(
        receiver: SystemJobService,
        params: JobParameters,
        needsReschedule: Boolean
    ) {
        receiver.jobFinished(params, needsReschedule)
    }

    @JvmStatic
    public fun setClipToOutline(receiver: MaterialCardView, clipToOutline: Boolean) {
        receiver.setClipToOutline(clipToOutline)
    }

    @JvmStatic
    public fun setKeyboardNavigationCluster(receiver: AppBarLayout, isCluster: Boolean) {
        receiver.setKeyboardNavigationCluster(isCluster)
    }

    /**
     * The color is a packed ARGB int and is handed to the view unchanged, with no validation or
     * conversion.
     */
    @JvmStatic
    public fun setOutlineAmbientShadowColor(receiver: BottomAppBar, color: Int) {
        receiver.setOutlineAmbientShadowColor(color)
    }

    /**
     * A null provider is allowed by the signature and is forwarded as is.
     */
    @JvmStatic
    public fun setOutlineProvider(receiver: Chip, provider: ViewOutlineProvider?) {
        receiver.setOutlineProvider(provider)
    }

    @JvmStatic
    public fun setOutlineSpotShadowColor(receiver: BottomAppBar, color: Int) {
        receiver.setOutlineSpotShadowColor(color)
    }

    @JvmStatic
    public fun setTouchscreenBlocksFocus(receiver: AppBarLayout, touchscreenBlocksFocus: Boolean) {
        receiver.setTouchscreenBlocksFocus(touchscreenBlocksFocus)
    }
}

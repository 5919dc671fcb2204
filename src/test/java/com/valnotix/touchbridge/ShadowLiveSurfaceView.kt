/*
 * Gives SurfaceView a holder with a valid Surface in the tests that list this shadow in their
 * Robolectric config. Attaching posts the creation, so surfaceCreated and then surfaceChanged run
 * on a later main-loop turn, with the view's size at that time. A one-shot detach listener
 * destroys the Surface. The Surface is created only while none exists, so the holder goes back and
 * forth between having a Surface and having none.
 */
package com.valnotix.touchbridge

import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView

/**
 * The host's part that Robolectric lacks: a SurfaceView whose holder has a valid Surface, created
 * once the view is attached to a window and destroyed when it is detached, as Android does.
 */
@Implements(SurfaceView::class)
class ShadowLiveSurfaceView : ShadowSurfaceView() {
    /**
     * The SurfaceView that this shadow belongs to, injected by Robolectric.
     */
    @RealObject private lateinit var view: SurfaceView
    private val liveHolder = LiveHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = liveHolder

    @Implementation
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Added on each attach and removed on the matching detach, so repeated attaches don't
        // stack listeners.
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                view.removeOnAttachStateChangeListener(this)
                liveHolder.destroy()
            }
        })
        // Posted rather than run here, so width and height are read on a later main-loop turn than
        // the attach.
        view.post { liveHolder.create(view.width, view.height) }
    }

    private inner class LiveHolder : SurfaceHolder {
        private val callbacks = LinkedHashSet<SurfaceHolder.Callback>()
        private var surface: Surface? = null
        private var format = PixelFormat.OPAQUE

        fun create(width: Int, height: Int) {
            // Creating again while a Surface exists does nothing.
            if (surface != null) return
            surface = Surface(SurfaceTexture(0))
            // Callbacks are run over a copy, so one may add or remove callbacks while being
            // notified.
            callbacks.toList().forEach { it.surfaceCreated(this) }
            callbacks.toList().forEach { it.surfaceChanged(this, format, width, height) }
        }

        fun destroy() {
            // Nothing to destroy if no Surface was ever created or it was already destroyed.
            val current = surface ?: return
            callbacks.toList().forEach { it.surfaceDestroyed(this) }
            // Released only after every callback has heard of the destruction, then cleared so a
            // later attach can create a new Surface.
            current.release()
            surface = null
        }

        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
        override fun isCreating() = false
        @Deprecated("") override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) = Unit
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) { this.format = format }
        override fun setKeepScreenOn(screenOn: Boolean) = Unit
        /**
         * Nothing can be drawn here: both lockCanvas overloads give null.
         */
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        override fun getSurfaceFrame() = Rect(0, 0, view.width, view.height)
        // Before creation and after destruction a Surface that is not valid, as on a device.
        override fun getSurface(): Surface = surface ?: Surface()
    }
}

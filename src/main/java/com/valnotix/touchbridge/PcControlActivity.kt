/*
 * Shows a remote PC's desktop as a video stream and turns the phone into its mouse and keyboard.
 * onCreate builds the whole layout in code, checks the host, port and token from the launching
 * intent, and opens a control connection. The video client starts on the surface only after that
 * connection reports "connected". Touchpad, button, soft-keyboard and hardware-key input all go to
 * that same control connection and are dropped while it is null. Pinch and drag on the desktop
 * area only scale and move the local surface view, through the zoom and pan state that setZoom and
 * applyZoom share.
 */
package com.valnotix.touchbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class PcControlActivity : Activity() {
    private var host = ""
    private var port = Proto.DEFAULT_PORT
    private var token = ""
    private var control: PcControlConnection? = null
    private var video: VideoStreamClient? = null
    private lateinit var status: TextView
    private lateinit var screen: FrameLayout
    private lateinit var surface: CenterCropSurfaceView
    private lateinit var keyboard: RemoteTextInput
    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, which the check before connecting rejects.
        host = intent.getStringExtra("host")?.trim().orEmpty()
        port = intent.getIntExtra("port", Proto.DEFAULT_PORT)
        token = intent.getStringExtra("token")?.trim().orEmpty()
        // Resizing the window when the soft keyboard opens lets the weighted rows shrink, so the
        // text field stays visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(13, 18, 27))
        }
        setContentView(root)

        val bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        root.addView(bar, LinearLayout.LayoutParams(-1, dp(52)))
        bar.addView(button("←") { finish() })
        status = TextView(this).apply { text = "Connecting to PC…"; setTextColor(Color.WHITE); textSize = 13f; maxLines = 2 }
        bar.addView(status, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(button("−") { setZoom(zoom / 1.25f) })
        bar.addView(button("+") { setZoom(zoom * 1.25f) })

        screen = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        // The desktop area and the touchpad split the space left after the fixed-height rows in a
        // 1.1 to 0.8 ratio.
        root.addView(screen, LinearLayout.LayoutParams(-1, 0, 1.1f))
        surface = CenterCropSurfaceView(this)
        screen.addView(surface, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
        // The pan limits depend on the view size, so after each layout the crop is recomputed and
        // the pan is clamped again.
        screen.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ -> surface.updateCrop(right - left, bottom - top); applyZoom() }
        // Transparent overlay: pinch zooms the desktop view, drag pans it while zoomed in
        val screenGestures = object : View(this) {
            private val scale = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScale(detector: ScaleGestureDetector): Boolean { setZoom(zoom * detector.scaleFactor); return true }
            })
            private var lastX = 0f; private var lastY = 0f
            override fun onTouchEvent(event: MotionEvent): Boolean {
                scale.onTouchEvent(event)
                when (event.actionMasked) {
                    // Re-anchoring on a finger that stays down when one lifts stops the pan from
                    // jumping as a pinch ends; a lifted first finger hands index 0 to the second
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                        val i = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
                        lastX = event.getX(i); lastY = event.getY(i)
                    }
                    // Panning happens only when zoomed in and no pinch is running, so a two-finger
                    // scale does not also drag the view.
                    MotionEvent.ACTION_MOVE -> if (!scale.isInProgress && zoom > 1f) {
                        panX += event.x - lastX; panY += event.y - lastY; applyZoom(); lastX = event.x; lastY = event.y
                    }
                }
                return true
            }
        }
        screen.addView(screenGestures, FrameLayout.LayoutParams(-1, -1))
        root.addView(TextView(this).apply {
            text = "Desktop: pinch to zoom • drag to pan"
            setTextColor(Color.LTGRAY)
            textSize = 12f
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, dp(26)))
        root.addView(TouchpadView(this) { command ->
            val c = control ?: return@TouchpadView
            when (command) {
                is TouchpadCommand.Move -> c.motion(command.dx, command.dy)
                is TouchpadCommand.Click -> c.click(command.button)
                is TouchpadCommand.Wheel -> c.wheel(command.amount)
                is TouchpadCommand.Button -> c.button(command.button, command.down)
            }
        }, LinearLayout.LayoutParams(-1, 0, .8f))
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER }
        root.addView(row, LinearLayout.LayoutParams(-1, dp(54)))
        row.addView(button("Left click") { control?.click(0) }, LinearLayout.LayoutParams(0, -1, 1f))
        row.addView(button("Right click") { control?.click(1) }, LinearLayout.LayoutParams(0, -1, 1f))
        row.addView(button("⌨ Keyboard") { showKeyboard() }, LinearLayout.LayoutParams(0, -1, 1f))
        // A special key from the text field is sent as a press followed at once by a release.
        keyboard = RemoteTextInput(this) { command ->
            when (command) {
                is KeyboardCommand.Text -> control?.text(command.value)
                is KeyboardCommand.Key -> { control?.key(command.vk, true); control?.key(command.vk, false) }
            }
        }
        keyboard.hint = "Tap here to type into the selected PC field"
        keyboard.isSingleLine = false
        keyboard.textSize = 15f
        keyboard.setTextColor(Color.WHITE)
        keyboard.setHintTextColor(Color.GRAY)
        // This stops the input method from opening its full-screen editor in landscape, which
        // would cover the desktop view.
        keyboard.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        root.addView(keyboard, LinearLayout.LayoutParams(-1, dp(52)))

        // The upper bound keeps port + 3 a valid port: 65531 gives a video port of 65534.
        if (host.isBlank() || token.isBlank() || port !in 1..65531) {
            status.text = "Enter the PC VPN address and access code on the home screen"
            return
        }
        // Control channel runs on port + 2, video stream on port + 3
        control = PcControlConnection(host, port + 2, token) { message ->
            runOnUiThread {
                // Only the exact "connected" message starts the video; any other message is shown
                // as status text.
                if (message == "connected") {
                    status.text = "Connected: $host • PC control"
                    startVideo()
                } else status.text = message
            }
        }.also { it.start() }
    }

    private fun startVideo() {
        surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = startVideoOnSurface(holder)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            // With video cleared here, a later surfaceCreated builds a fresh client on the new
            // surface.
            override fun surfaceDestroyed(holder: SurfaceHolder) { video?.stop(); video = null }
        })
        // If the surface already exists, the new callback's surfaceCreated will not fire, so the
        // video is started here directly.
        if (surface.holder.surface.isValid) startVideoOnSurface(surface.holder)
    }

    private fun startVideoOnSurface(holder: SurfaceHolder) {
        // Both the callback and the direct call can reach this method, and this guard keeps it to
        // a single client.
        if (video != null) return
        video = VideoStreamClient(host, port + 3, 3, null, holder.surface,
            { info ->
                runOnUiThread {
                    // The size is passed on so the surface view can adjust its crop to the
                    // stream's aspect ratio.
                    surface.setVideoSize(info.width, info.height)
                    surface.setVideoFrameRate(info.fps)
                }
            },
            { message -> runOnUiThread { status.text = message } },
            token).also { it.start() }
    }

    /**
     * The zoom stays between 1 and 4, and the buttons step it by a factor of 1.25 (1 → 1.25 →
     * 1.5625). Going back to 1 also centres the view.
     */
    private fun setZoom(value: Float) { zoom = value.coerceIn(1f, 4f); if (zoom == 1f) { panX = 0f; panY = 0f }; applyZoom() }
    private fun applyZoom() {
        // The zoom buttons exist before the surface is assigned, so a call this early does
        // nothing.
        if (!::surface.isInitialized) return
        // A view scaled about its centre overhangs each side by width × (zoom − 1) / 2. For a
        // width of 1000 at zoom 2 that is 500, so panX is kept within ±500 and the scaled view
        // still covers the frame.
        val maxX = (surface.width * (zoom - 1f) / 2f).coerceAtLeast(0f)
        val maxY = (surface.height * (zoom - 1f) / 2f).coerceAtLeast(0f)
        panX = panX.coerceIn(-maxX, maxX); panY = panY.coerceIn(-maxY, maxY)
        surface.scaleX = zoom; surface.scaleY = zoom; surface.translationX = panX; surface.translationY = panY
    }
    private fun showKeyboard() {
        keyboard.requestFocus()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(keyboard, InputMethodManager.SHOW_IMPLICIT)
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back and the volume keys always go to the system and are never sent to the PC.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode in KeyEvent.KEYCODE_VOLUME_UP..KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // Only hardware keyboard events with a non-negative device id are sent to the PC; the rest
        // take normal dispatch.
        if (event.isFromSource(InputDevice.SOURCE_KEYBOARD) && event.deviceId >= 0) {
            val vk = androidKeyToWindowsVk(event.keyCode)
            if (vk != null) {
                // For an auto-repeat, a release is sent first, so the PC receives one
                // release-and-press pair per repeat.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount > 0) control?.key(vk, false)
                control?.key(vk, event.action == KeyEvent.ACTION_DOWN)
                return true
            }
            // Keys with no mapping are sent as their printed character, once, on the press.
            if (event.action == KeyEvent.ACTION_DOWN && event.unicodeChar > 0) {
                control?.text(String(Character.toChars(event.unicodeChar)))
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
    /**
     * Video is stopped before control, and both references are cleared.
     */
    override fun onDestroy() { video?.stop(); video = null; control?.stop(); control = null; super.onDestroy() }
    private fun button(label: String, click: () -> Unit) = Button(this).apply { text = label; textSize = 12f; setOnClickListener { click() } }
    /**
     * This converts dp to pixels. At a density of 2.75, 52 dp becomes 143 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()
    companion object {
        // These extra keys must match the ones read in onCreate.
        fun intent(context: Context, host: String, port: Int, token: String) =
            Intent(context, PcControlActivity::class.java).apply { putExtra("host", host); putExtra("port", port); putExtra("token", token) }
    }
}

// Maps Android key codes to Windows virtual-key codes
internal fun androidKeyToWindowsVk(key: Int): Int? = when (key) {
    in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> key + 36
    in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> key + 41
    // F1 to F12 map to the consecutive codes 0x70 to 0x7B.
    KeyEvent.KEYCODE_F1 -> 0x70; KeyEvent.KEYCODE_F2 -> 0x71; KeyEvent.KEYCODE_F3 -> 0x72
    KeyEvent.KEYCODE_F4 -> 0x73; KeyEvent.KEYCODE_F5 -> 0x74; KeyEvent.KEYCODE_F6 -> 0x75
    KeyEvent.KEYCODE_F7 -> 0x76; KeyEvent.KEYCODE_F8 -> 0x77; KeyEvent.KEYCODE_F9 -> 0x78
    KeyEvent.KEYCODE_F10 -> 0x79; KeyEvent.KEYCODE_F11 -> 0x7A; KeyEvent.KEYCODE_F12 -> 0x7B
    // Both Enter keys send 0x0D, and DEL, the backspace key, sends 0x08.
    KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 0x0D; KeyEvent.KEYCODE_DEL -> 0x08
    KeyEvent.KEYCODE_FORWARD_DEL -> 0x2E; KeyEvent.KEYCODE_TAB -> 0x09; KeyEvent.KEYCODE_ESCAPE -> 0x1B
    KeyEvent.KEYCODE_SPACE -> 0x20; KeyEvent.KEYCODE_DPAD_LEFT -> 0x25; KeyEvent.KEYCODE_DPAD_UP -> 0x26
    // Left and right modifier keys both map to the same combined code, so the PC cannot tell which
    // side was pressed.
    KeyEvent.KEYCODE_DPAD_RIGHT -> 0x27; KeyEvent.KEYCODE_DPAD_DOWN -> 0x28; KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT -> 0x11
    KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> 0x10; KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT -> 0x12
    KeyEvent.KEYCODE_MOVE_HOME -> 0x24; KeyEvent.KEYCODE_MOVE_END -> 0x23; KeyEvent.KEYCODE_PAGE_UP -> 0x21; KeyEvent.KEYCODE_PAGE_DOWN -> 0x22
    else -> null
}

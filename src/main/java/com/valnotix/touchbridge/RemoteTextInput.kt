/*
 * The wrapped connection reports each edit to output as KeyboardCommand values and still passes it
 * on to the base connection, so the EditText also keeps its own text. Deletions, editor actions
 * and key events become Windows virtual-key codes: 8 Backspace, 46 Delete, 13 Enter, 9 Tab.
 */
package com.valnotix.touchbridge

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

// Forwards text committed or deleted through the IME's InputConnection as keyboard commands.
internal class RemoteTextInput(
    context: Context,
    private val output: (KeyboardCommand) -> Unit,
) : EditText(context) {
    override fun onCreateInputConnection(info: EditorInfo): InputConnection? {
        val base = super.onCreateInputConnection(info) ?: return null
        return object : InputConnectionWrapper(base, true) {
            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                text?.takeIf { it.isNotEmpty() }?.let { output(KeyboardCommand.Text(it.toString())) }
                return super.commitText(text, newCursorPosition)
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Each side is capped at 100 keys; deleting 3 characters before the cursor sends
                // three Backspace commands.
                repeat(beforeLength.coerceIn(0, 100)) { output(KeyboardCommand.Key(8)) }
                repeat(afterLength.coerceIn(0, 100)) { output(KeyboardCommand.Key(46)) }
                return super.deleteSurroundingText(beforeLength, afterLength)
            }

            override fun performEditorAction(actionCode: Int): Boolean {
                // Every editor action is sent as Enter, whatever its code.
                output(KeyboardCommand.Key(13))
                return super.performEditorAction(actionCode)
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Only key-down events that map to Backspace, Enter, Tab or Delete are forwarded;
                // all other events reach only the base connection.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    androidKeyToWindowsVk(event.keyCode)?.let { vk ->
                        when (vk) {
                            8, 13, 9, 46 -> output(KeyboardCommand.Key(vk))
                        }
                    }
                }
                return super.sendKeyEvent(event)
            }
        }
    }
}

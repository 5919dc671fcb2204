/*
 * Keyboard input, given either as literal text or as one key identified by an integer vk code.
 */
package com.valnotix.touchbridge

sealed interface KeyboardCommand {
    data class Text(val value: String) : KeyboardCommand
    data class Key(val vk: Int) : KeyboardCommand
}

/*
 * Commands emitted by TouchpadView: relative moves, wheel steps of ±120, clicks, and button
 * presses or releases, where button 0 is the one-finger tap and drag button.
 */
package com.valnotix.touchbridge

internal sealed interface TouchpadCommand {
    data class Move(val dx: Int, val dy: Int) : TouchpadCommand
    data class Wheel(val amount: Int) : TouchpadCommand
    data class Click(val button: Int) : TouchpadCommand
    data class Button(val button: Int, val down: Boolean) : TouchpadCommand
}

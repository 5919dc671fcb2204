/*
 * Declares an internal class with no members, state or behavior.
 */
package com.valnotix.touchbridge

internal class VideoStreamClientExternalSyntheticBackportWithForwarding0

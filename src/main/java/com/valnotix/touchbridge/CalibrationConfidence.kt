/*
 * Pairs an integer confidence score with a list of notes.
 */
package com.valnotix.touchbridge

data class CalibrationConfidence(val score: Int, val notes: List<String>)

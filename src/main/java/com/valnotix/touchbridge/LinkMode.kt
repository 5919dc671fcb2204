/*
 * Lists the three link choices: AUTO, CABLE and WIFI.
 */
package com.valnotix.touchbridge

enum class LinkMode { AUTO, CABLE, WIFI }

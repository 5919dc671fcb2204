/*
 * Holds a found server's host, name and port, compared by value.
 */
package com.valnotix.touchbridge

data class DiscoveredServer(
  val host: String,
  val name: String,
  val port: Int,
)

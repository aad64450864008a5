/*
 * Tests the manager on fresh instances: the direct link before and after listening, joining over
 * loopback when listening on all addresses, control-center host names reaching additionalInfo, and
 * the parsing of boolean settings.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.rdserver.ports.StandardHostPorts
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.Socket
import java.net.URI

class UnattendedModeManagerImplTest {
  @Test
  fun `clients connect to the port that the direct link names`() {
    // This is a fresh instance rather than getInstance, so it shares no state with other tests.
    val manager = UnattendedModeManagerImpl()
    // There is no link yet, because connectionDetails stays null until initUnattendedMode.
    assertNull(manager.remoteDevDirectLink())

    // StandardHostPorts.DEFAULT is port 0, so the system picks a free port, which details then
    // reports.
    val details = manager.initUnattendedMode(InetAddress.getByName("127.0.0.1"), StandardHostPorts.DEFAULT)
    val link = URI(manager.remoteDevDirectLink()!!)

    assertEquals("http", link.scheme)
    assertEquals("127.0.0.1", link.host)
    assertEquals(details.address.second, link.port)
    // URI's seven-argument constructor takes the fragment last, so "jt=" plus the token lands
    // after "#", not in the query.
    assertEquals("jt=" + details.joinToken, link.fragment)
    // Connecting shows that the socket from initUnattendedMode is still listening on the linked
    // port.
    Socket(link.host, link.port).use { assertTrue(it.isConnected) }
  }

  @Test
  fun `a host listening on all addresses is joined over loopback`() {
    val manager = UnattendedModeManagerImpl()
    // A null address binds all local addresses, and the link then swaps that wildcard address for
    // loopback.
    val details = manager.initUnattendedMode(null, StandardHostPorts.DEFAULT)
    val link = URI(manager.remoteDevDirectLink()!!)

    assertEquals(InetAddress.getLoopbackAddress().hostAddress, link.host)
    Socket(link.host, details.address.second).use { assertTrue(it.isConnected) }
  }

  @Test
  fun `the registered control center's host names reach the additional info`() {
    // The provider is registered before initUnattendedMode, which reads the extension list when it
    // starts listening.
    GatewayControlCenterProvider.EP_NAME.registerExtension(object : GatewayControlCenterProvider {
      override fun getHostnameShort() = "build-7"
      override fun getHostnameShortMaxLength() = 12
      override fun getHostnameLong() = "build-7.ci.example.org"
    })
    val manager = UnattendedModeManagerImpl()

    // The updates are launched UNDISPATCHED, so each one runs on this thread until its first
    // suspension. The assertions read the values right after this call.
    manager.initUnattendedMode(InetAddress.getByName("127.0.0.1"), StandardHostPorts.DEFAULT)

    assertEquals("build-7", manager.additionalInfo.hostnameShort.value)
    assertEquals(12, manager.additionalInfo.hostnameShortMaxLength.value)
    assertEquals("build-7.ci.example.org", manager.additionalInfo.hostnameLong.value)
  }

  @Test
  fun `settings read as booleans take words and numerals and nothing else`() {
    // Only the exact spellings "true", "1", "false" and "0" parse. "yes", "2", the empty string
    // and null all give null.
    val cases = mapOf("true" to true, "1" to true, "false" to false, "0" to false, "yes" to null, "2" to null, "" to null, null to null)
    for ((value, expected) in cases) {
      // The message names the input, since inside the loop a failure would not otherwise show
      // which case failed.
      assertEquals(expected, UnattendedModeManagerImpl.toBooleanWithNumerics(value), "for $value")
    }
  }
}

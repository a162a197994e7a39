/*
 * Checks logging in, the redirects that keep visitors who are not logged in out of the pages,
 * logging out and the expiry of a login. An in-memory UnboundID LDAP directory serves as the
 * external user store. The LDAP tests first save the directory's settings through the Manage page.
 * They clear those settings in finally by saving an empty host, so a failure does not leave LDAP
 * login enabled for later tests.
 */
package com.vmware.cloud.usgmtr.snippet

import java.net.InetAddress

import com.unboundid.ldap.listener.{InMemoryDirectoryServer, InMemoryDirectoryServerConfig, InMemoryListenerConfig, SelfSignedCertificateGenerator}
import com.unboundid.util.ssl.{KeyStoreKeyManager, SSLUtil}
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.{BeforeClass, Test}

import com.vmware.cloud.usgmtr.RunState

object LoginTest {
  @BeforeClass def start(): Unit = WebApp.freshDatabase()

  /**
   * An LDAP server on loopback (LDAPS with a self-signed certificate made now), its admin cn=admin
   * ("admin secret") and the user uid=ann ("ann pw") under dc=example,dc=com.
   */
  def ldap(ssl: Boolean): InMemoryDirectoryServer = {
    val config = new InMemoryDirectoryServerConfig("dc=example,dc=com")
    config.addAdditionalBindCredentials("cn=admin", "admin secret")
    // Port 0 lets the system pick a free port, and ldapSettings reads the real one back through
    // getListenPort.
    config.setListenerConfigs(if (!ssl) InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress, 0, null)
      else {
        // The temporary keystore's pair is its file and its password, which the key manager loads
        // as PKCS12.
        val ks = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("ldap", "PKCS12")
        val keys = new KeyStoreKeyManager(ks.getFirst, ks.getSecond, "PKCS12", null)
        InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress, 0, new SSLUtil(keys, null).createSSLServerSocketFactory, null)
      })
    val server = new InMemoryDirectoryServer(config)
    // The base entry goes in before ann's entry, which sits under it.
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example")
    server.add("dn: uid=ann,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: ann", "cn: Ann", "sn: Lee", "userPassword: ann pw")
    server.startListening()
    server
  }

  /** The LDAP tab's fields for the server. */
  def ldapSettings(server: InMemoryDirectoryServer): Seq[(String, String)] = Seq("ldapTab host" -> "127.0.0.1",
    "ldapTab port" -> server.getListenPort.toString, "dn" -> "cn=admin", "ldapPassword" -> "admin secret",
    "baseDn" -> "dc=example,dc=com", "objectClass" -> "inetOrgPerson", "userNameAttr" -> "uid")
}

/** J1-J3: log in (local user, LDAP), the pages' gates, log out, expiry of a login. */
class LoginTest {
  import LoginTest._

  @Test def anLdapUserLogsInAsAdministrator(): Unit = {
    val server = ldap(ssl = false)
    try {
      // The settings are saved as the admin in another browser, and ann's logins below then
      // authenticate against the directory.
      WebApp.admin().get("/manage").ajax("ldapTab @submit", ldapSettings(server): _*)
      val b = new Browser
      assertTrue(b.get("/").submit("submit", "userName" -> "ann", "password" -> "wrong").text.contains("Login failed"))
      assertEquals("/manage", b.get("/").submit("submit", "userName" -> "ann", "password" -> "ann pw").path)
    } finally {
      WebApp.admin().get("/manage").ajax("ldapTab @submit", "ldapTab host" -> "")
      // The true argument closes connections that are still open before the server stops.
      server.shutDown(true)
    }
  }

  @Test def anAdministratorLogsInToTheManagePageAndOut(): Unit = {
    val b = new Browser
    // Browser follows redirects, so path is where the gate sent an anonymous visitor.
    assertEquals("/index", b.get("/manage").path)
    assertTrue(b.get("/").submit("submit", "userName" -> "admin", "password" -> "wrong").text.contains("Login failed"))
    val manage = b.get("/").submit("submit", "userName" -> "admin", "password" -> WebApp.Password)
    assertEquals("/manage", manage.path)
    assertTrue(manage.text.contains("Service Provider"))
    assertEquals("/index", b.get("/logout").path)
    assertEquals("/index", b.get("/reports").path)
  }

  @Test def anExpiredLoginIsLoggedOutAtTheNextPage(): Unit = {
    val b = WebApp.admin()
    assertEquals("/customers", b.get("/customers").path)
    // Every logged-in user's expiry is pushed one second into the past, not only this browser's.
    RunState.loggedInUsers.values.foreach(_.expiresAt = DateTime.now.minusSeconds(1))
    assertEquals("/index", b.get("/customers").path)
  }

  @Test def anOpenPageReloadsOnceTheLoginHasExpired(): Unit = {
    val page = WebApp.admin().get("/customers")
    RunState.loggedInUsers.values.foreach(_.expiresAt = DateTime.now.minusSeconds(1))
    // The page's comet long poll, not a new request, carries the reload script.
    assertTrue(page.cometUntil("location.reload").body.contains("location.reload"))
  }
}

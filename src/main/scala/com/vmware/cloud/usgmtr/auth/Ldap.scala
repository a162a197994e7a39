package com.vmware.cloud.usgmtr.auth

import com.vmware.cloud.usgmtr.commons.{Encryptable, Loggable}
import com.vmware.cloud.usgmtr.schema.LdapServer
import com.vmware.cloud.usgmtr.util.InitParams
import org.apache.directory.ldap.client.api.LdapNetworkConnection
import org.apache.directory.shared.ldap.codec.decorators.SearchResultEntryDecorator
import org.apache.directory.shared.ldap.model.message.controls.ManageDsaITImpl
import org.apache.directory.shared.ldap.model.message.{SearchRequestImpl, SearchScope}
import org.apache.directory.shared.ldap.model.name.Dn

object Ldap extends Encryptable with Loggable {

  def authenticate(ldapServer: LdapServer, user: String, password: String): Option[String] = {

    def newConn(ldapServer: LdapServer) = {
      val connection = new LdapNetworkConnection(ldapServer.host, ldapServer.port, ldapServer.useSsl)
      // the client's SSL layer (MINA 2.0) loses answers under TLS 1.3
      connection.getConfig.setSslProtocol("TLSv1.2")
      connection
    }

    // first bind as admin
    val connection = newConn(ldapServer)
    val dn = try {
      connection.getConfig.setTrustManagers(CertUtil.getTrustManager)
      connection.bind(ldapServer.dn, decrypt(
        ldapServer.password,
        InitParams.encryptionKeyPhrase,
        InitParams.encryptionKeySalt))

      // search for the user trying to auth
      findUserDn(ldapServer, user, connection)
    } finally {
      connection.close()
    }
    logDebug(dn)

    dn match {
      case Some(userDn) if Option(password).exists(_.nonEmpty) =>
        // bind as user
        val userConnection = newConn(ldapServer)
        try {
          userConnection.getConfig.setTrustManagers(CertUtil.getTrustManager)
          userConnection.bind(userDn, password)
          makeFakeSearchWithUser(userConnection, userDn)
        } finally {
          userConnection.close()
        }
        None
      case _ =>
        Some("No such user/password")
    }
  }

  private def findUserDn(server: LdapServer, user: String, connection: LdapNetworkConnection): Option[Dn] = {

    // escape the filter's special characters in the user name (RFC 4515)
    val escapedUser = Option(user).map(_.flatMap {
      case '\\' => "\\5c"
      case '*' => "\\2a"
      case '(' => "\\28"
      case ')' => "\\29"
      case '\u0000' => "\\00"
      case c => c.toString
    }).orNull

    val searchArg: String =
      "(&" +
        s"(objectclass=${server.objectClass})" +
        s"(${server.userNameAttr}=$escapedUser)" +
        ")"

    logDebug("Searching for " + searchArg)

    val searchRequest = new SearchRequestImpl()
      .setBase(new Dn(server.baseDn))
      .setFilter(searchArg)
      .setScope(SearchScope.SUBTREE)
      .addControl(new ManageDsaITImpl)

    val cursor = connection.search(searchRequest)
    var userDn: Option[Dn] = None

    while (cursor.next) {
      logDebug("Examining result")
      logDebug("DN found: " + cursor.get().toString)
      cursor.get() match {
        case entry: SearchResultEntryDecorator =>
          userDn = Some(entry.getEntry.getDn)
        case _ =>
      }
    }

    cursor.close()
    userDn
  }

  // runs a one-level search below the user's entry with the user's connection
  private def makeFakeSearchWithUser(connection: LdapNetworkConnection, dn: Dn): Unit = {
    val entryCursor = connection.search(dn, "(objectclass=*)", SearchScope.ONELEVEL, "*")
    entryCursor.close()
  }
}

/*
 * Reads, writes and clears the proxy configuration, which is stored as separate
 * "proxySettings."-prefixed entries in KeyValueStore and rebuilt into a ProxySettings value on
 * read. Username and password are encrypted with the InitParams key phrase and salt before storage
 * and decrypted with the same pair on read, so both sides depend on that key material staying
 * unchanged.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.{Encryptable, Loggable}
import com.vmware.cloud.usgmtr.util.InitParams

case class ProxySettings(hostname: String, port: Int, isSSLEnabled: Boolean, username: String, password: String)

object ProxySettings extends Encryptable with Loggable {

   // Configuration properties used in this class
   final private val PROXY_SETTINGS_PREFIX = "proxySettings."
   final private val HOST_PROPERTY = PROXY_SETTINGS_PREFIX + "hostname"
   final private val PORT_PROPERTY = PROXY_SETTINGS_PREFIX + "port"
   final private val SSL_ENABLED_PROPERTY = PROXY_SETTINGS_PREFIX + "isSSLEnabled"
   final private val USERNAME_PROPERTY = PROXY_SETTINGS_PREFIX + "username"
   final private val PASSWORD_PROPERTY = PROXY_SETTINGS_PREFIX + "password"

   def getProxySettings(): ProxySettings = {

      val hostname = KeyValueStore.getValue(HOST_PROPERTY, "")
      // An empty or absent hostname means no proxy is configured, and callers get null rather than
      // an Option, so they must check for it.
      if (hostname.isEmpty) return null

      // An absent port falls back to 8080, but a stored non-integer makes toInt throw
      // NumberFormatException; likewise toBoolean throws for anything other than true or false.
      val port = KeyValueStore.getValue(PORT_PROPERTY, "8080").toInt
      val isSSLEnabled = KeyValueStore.getValue(SSL_ENABLED_PROPERTY, "false").toBoolean
      val username = KeyValueStore.getValue(USERNAME_PROPERTY, "")
      val password = KeyValueStore.getValue(PASSWORD_PROPERTY, "")

      // Username and password are stored in encrypted format. Decrypt them.
      ProxySettings(hostname, port, isSSLEnabled,
         decrypt(username, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt),
         decrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
   }

   def saveProxySettings(proxy: ProxySettings): Unit = {

      KeyValueStore.save(HOST_PROPERTY, proxy.hostname)
      KeyValueStore.save(PORT_PROPERTY, proxy.port.toString)
      KeyValueStore.save(SSL_ENABLED_PROPERTY, proxy.isSSLEnabled.toString)

      // For username and password, encrypt them and only then persist them in database.
      proxy.username.isEmpty match {
         case true => KeyValueStore.deleteValue(USERNAME_PROPERTY)
         case false => KeyValueStore.save(USERNAME_PROPERTY, encrypt(proxy.username,
            InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
      }
      proxy.password.isEmpty match {
         case true => KeyValueStore.deleteValue(PASSWORD_PROPERTY)
         case false => KeyValueStore.save(PASSWORD_PROPERTY, encrypt(proxy.password,
            InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
      }

      // Only host and port are logged, never the credentials.
      logInfo("Proxy configuration successfully saved - %s:%s"
         .format(proxy.hostname, proxy.port))
   }

   /**
    * Removing the hostname alone would already make getProxySettings return null; the other keys
    * are cleared too, so no stale port or credentials linger.
    */
   def deleteProxySettings(): Unit = {
      KeyValueStore.deleteValue(HOST_PROPERTY)
      KeyValueStore.deleteValue(PORT_PROPERTY)
      KeyValueStore.deleteValue(SSL_ENABLED_PROPERTY)
      KeyValueStore.deleteValue(USERNAME_PROPERTY)
      KeyValueStore.deleteValue(PASSWORD_PROPERTY)
      logInfo("Proxy configuration was cleared successfully.")
   }

   /**
    * Accepts 1 to 65535, so 0 and 65536 both fail; saveProxySettings does not call it, so callers
    * must validate first.
    */
   def isValidPortNumber(port: Int): Boolean = (port > 0 && port < 65536)
}

/*
 * Builds the proxy configuration form. proxySettings loads the stored ProxySettings or falls back
 * to defaults. It binds each input so that its submit callback replaces a local settings value
 * with an updated copy. All callbacks share that value and the isValidPort flag, so save relies on
 * the field callbacks having run before it in the same submission. Save persists only when a
 * hostname is present and the last port check passed; otherwise it reports errors and leaves the
 * page as it is. Clear deletes the stored settings and reloads the page.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.commons.UmMessageType
import net.liftweb.util.Helpers._
import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.{JsCmd, JsCmds}
import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.schema.ProxySettings

class ProxySettingsUI extends Forms with CustomJsCommands {
  def proxySettings = {
    S.appendJs(new ProxyTabCustomOnLoadFunction())

    var settings: ProxySettings = ProxySettings.getProxySettings
    if (settings == null) {
      // Without stored settings the form starts with an empty hostname, port 8080 and no
      // credentials, so save is refused until a host is entered.
      settings = new ProxySettings("", 8080, false, "", "")
    }
    var isValidPort = true

    // Authentication shows as on whenever a username is stored; there is no separate flag for it.
    def isAuthenticationRequired = !settings.username.isEmpty

    def isSSLEnabled = settings.isSSLEnabled

    def authenticationRequiredClicked(btnState: Boolean): JsCmd = {
      btnState match {
        case true =>
          new EnableInputJsCmd("proxyUsername") &
          new EnableInputJsCmd("proxyPassword")
        // Unchecking drops the credentials from settings as well as from the browser inputs, so a
        // later save stores none.
        case false =>
          //clear username and password
          settings = new ProxySettings(settings.hostname, settings.port, settings.isSSLEnabled, "", "")
          new DisableAndClearInputJsCmd("proxyUsername") &
          new DisableAndClearInputJsCmd("proxyPassword")
      }
    }

    // validated on the server, the result is remembered for save
    def validatePort(port: String): Boolean = {
      // The isEmpty check is needed because forall is true on an empty string. The digit check
      // rejects letters and signs; asInt is empty for digits too many for an Int.
      isValidPort = !port.isEmpty && port.forall(Character.isDigit) && asInt(port).exists(ProxySettings.isValidPortNumber)
      isValidPort
    }

    def delete(): JsCmd = {
      ProxySettings.deleteProxySettings()
      MainMsgCollector.add("Proxy configuration was cleared successfully.", UmMessageType.Info)
      // Setting the tab index makes the reloaded page reopen the proxy tab.
      Manage.tabIndex = Manage.PROXY_TAB_INDEX

      JsCmds.Reload
    }

    def save(): JsCmd = {
      val isValidHostname = !settings.hostname.isEmpty

      if (isValidPort && isValidHostname) {
        var shouldRedirect = false
        // This is checked before saving. On a first save, with nothing stored, the tab index is
        // left alone; on an update, the manage page reopens the proxy tab.
        if (ProxySettings.getProxySettings == null) {
          shouldRedirect = true
        }
        ProxySettings.saveProxySettings(settings)
        MainMsgCollector.add("Proxy configuration successfully saved.", UmMessageType.Info)

        if (!shouldRedirect) {
          Manage.tabIndex = Manage.PROXY_TAB_INDEX
        }

        //always redirect
        S.redirectTo("manage")
      }
      else {
        if (!isValidHostname) {
          MainMsgCollector.add("Please specify IP or hostname", UmMessageType.Error)
        }
        // A rejected port leaves settings.port unchanged, but isValidPort stays false. For
        // example, typing abc blocks save until a valid port is entered.
        if (!isValidPort) {
          MainMsgCollector.add("Not a valid port number. Port must be a number and between 0 and 65535", UmMessageType.Error)
        }
        JsCmds.Noop
      }
    }

    //bind all fields
    "#proxyHost" #> SHtml.text(settings.hostname, s => settings = settings.copy(hostname = s), "id" -> "proxyHost") &
    "#proxyPort" #> SHtml.text(settings.port.toString, s => { if (validatePort(s)) settings = settings.copy(port = s.toInt)}, "id" -> "proxyPort") &
    "#proxySSLRequired" #> SHtml.checkbox(isSSLEnabled, {b => {
      b match {
          case true => settings = settings.copy(isSSLEnabled = true)
          case false => settings = settings.copy(isSSLEnabled = false)
      }
    }}, "id" -> "proxySSLRequired") &
    "#proxyAuthenticationRequired" #> SHtml.ajaxCheckbox(isAuthenticationRequired, {b => authenticationRequiredClicked(b)}, "id" -> "proxyAuthenticationRequired") &
    "#proxyUsername" #> SHtml.text(settings.username, s => settings = settings.copy(username = s), "id" -> "proxyUsername", "autocomplete" -> "false") & //autocomplete-false prevents browser from autofilling the username field
    "#proxyPassword" #> SHtml.text(settings.password, s => settings = settings.copy(password = s), "id" -> "proxyPassword", "type" -> "password", "autocomplete" -> "false") &
    "#proxySave" #> SHtml.ajaxSubmit("Save", save) &
    "#proxyDelete" #> SHtml.ajaxSubmit("Clear", delete)
  }

}

/*
 * Case classes that each render a fixed jQuery or browser script string through toJsCmd, for Lift
 * to send to the page.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http.js.JsCmd

trait CustomJsCommands {

   case class OpenMenuJsCmd(menuId: String) extends JsCmd {
      /**
       * location.replace swaps the current page for the given target without adding a history
       * entry.
       */
      def toJsCmd = """location.replace("%s");""".format(menuId)
   }

   case class ProxyTabCustomOnLoadFunction() extends JsCmd {
      /**
       * Deferred to document ready so the checkbox and both proxy fields exist; the fields stay
       * editable only while the checkbox is checked.
       */
      def toJsCmd = """$(document).ready(function() {
               if ($('#proxyAuthenticationRequired').prop('checked')) {
                  $('#proxyUsername').removeAttr('disabled');
                  $('#proxyPassword').removeAttr('disabled');
               } else {
                  $('#proxyUsername').attr('disabled','disabled');
                  $('#proxyPassword').attr('disabled','disabled');
               }
            });"""
   }

   // Defines a JavaScript command for disabling and
   // clearing (none of the values will be populated with values)
   case class DisableAndClearInputJsCmd(id: String) extends JsCmd {
      def toJsCmd = "$('#" + id + "').attr('disabled','disabled');" +
                    "$('#" + id + "').val('');"
   }

   // Defines a JavaScript command for enabling
   case class EnableInputJsCmd(id: String) extends JsCmd {
      /**
       * Only lifts the disabled state; a value cleared earlier stays empty.
       */
      def toJsCmd = "$('#" + id + "').removeAttr('disabled');"
   }

   case class EnableSaveEmailButtonJsCmd() extends JsCmd {
      def toJsCmd = """$("#oesSave").removeClass('inactiveButton');"""
   }
}

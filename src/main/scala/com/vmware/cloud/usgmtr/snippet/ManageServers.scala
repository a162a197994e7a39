package com.vmware.cloud.usgmtr
package snippet

import scala.xml._
import net.liftweb._
import http._
import js._
import JsCmds._
import js.jquery._
import JqJsCmds._
import JE._
import schema._
import net.liftweb.util.CssSel
import com.vmware.cloud.usgmtr.util.BoxOpener._

/**
 * Common boilerplate for managing servers.
 */
abstract class ManageServers[S <: KeyedServer[S]] extends Forms with Reloaders {
  import net.liftweb.util.Helpers._

  // Internal state shared by all server managers

  protected var id: Int = 0
  protected var vcId: String = ""
  protected var host: String = ""
  protected var port: String = "443"
  protected var user: String = ""
  protected var password: String = ""
  protected var hostEditable: Boolean = false
  protected var showInactive: Boolean = false;

  protected var vchost: String = ""
  protected var sessionModels: String = ""
  protected var cafeHost: String = ""
  protected var cafeUser: String = ""
  protected var cafePass: String = ""

  // Utility methods

  protected def adding = id == 0

  protected def editing = !adding

  /*
   * Override this appropriately.
   */
  protected def hostChangeable: Boolean = false

  /*
   * Converts a server object to its CSS transformer, using the decrypted server.
   */
  def toCssSel(s: S): CssSel = cssSel(s.decrypted)

  /*
   * Helper method for createCssSel implementations.
   */
  protected def serverToCssSel(servers: Iterable[S]) = filteredSorted(servers) map toCssSel

  /*
   * The list of servers, sorted by host (default sort field), and filtered (default: active servers only).
   */
  protected def filteredSorted(
    servers:  Iterable[S],
    sortBy:   (S => (Boolean, String)) = (s => (!s.active, s.host))) =
    servers.filter(s => s.active || showInactive).toSeq.sortBy(sortBy)

  /*
   * Configures the host field. Override this to set up a link.
   */
  protected def hostCssSelValue(server: S): Elem = {
    <span>{ server.host }</span>
  }

  /*
   * The default CSS transformer. In the host field, put the host value. Similarly for the userName field.
   * An active server gets Edit and Delete buttons; an inactive server gets only an Activate button.
   */
  protected def cssSel(server: S) =
    "#host" #> hostCssSelValue(server) &
      "#userName" #> Text(server.userName) &
      "#edit" #> (if (isActive(server)) editButton(server) else NodeSeq.Empty) &
      "#delete" #> (if (isActive(server)) deleteButton(server) else undeleteButton(server))

  /*
   * Can redefine.
   */
  protected def isActive(server: S): Boolean = true

  // Interactions

  private val dialogs: Map[Class[_], String] = Map(
    classOf[VcdServer] -> "_vcdServer",
    classOf[VcServer] -> "_vcServer",
    classOf[NsxServer] -> "_nsxServer",
    classOf[VcopsServer] -> "_vropsServer",
    classOf[VcacServer] -> "_vcacServer",
    classOf[DesktoneServer] -> "_horizonDaasServer",
    classOf[VcavServer] -> "_vcavServer")

  protected def setCommon(s: S) {
    id = s.id
    host = s.host
    user = s.userName
    password = s.password // This gets decrypted by the servers manager.
    hostEditable = hostChangeable
  }

  protected def editButton(s: S): NodeSeq = {
    SHtml.ajaxButton("Edit", { () =>
      RunState.svOpEditingServerId(Some(s.id))
      setCommon(s)
      showDialog(dialogs.getOrElse(s.getClass, "error"))
    })
  }

  protected def deleteConfirmationMsg: String = """Usage Meter will delete its record of this server if no data has been collected, otherwise it will mark the server inactive and stop collecting from it. Continue?"""

  protected def deleteButton(server: S) =
    SHtml.ajaxButton("Delete", { () =>
      JsCmds.Confirm(deleteConfirmationMsg, SHtml.ajaxInvoke { () =>
        deleteServer(server)
        makeReloadResponse(server)
      }._2.cmd)
    })

  protected def undeleteButton(server: S) =
    SHtml.ajaxButton("Activate", { () =>
      RunState.svOpEditingServerId(Some(server.id))
      setCommon(server)
      showDialog(dialogs.getOrElse(server.getClass, "error"))
    })

  private def makeReloadResponse(obj: AnyRef): JsCmd = {
    obj match {
      case (_: ManageVcServers | _: VcServer) =>
        (reloadVcopsServers & reloadVcServers)
      case (_: ManageVcopsServers | _: VcopsServer) => reloadVcopsServers
      case (_: ManageNsxServers | _: NsxServer)     => reloadNsxServers
      case (_: ManageVcdServers | _: VcdServer)     => reloadVcdServers
      case (_: ManageVcacServers | _: VcacServer)   => reloadVcacServers
      case (_: ManageDesktoneServers | _: DesktoneServer) =>
        reloadDesktoneServers
      case (_: ManageVcavServers | _: VcavServer) => reloadVcavServers
      case _ => throw new IllegalArgumentException(obj.toString +" must be a server or a servers manager")
    }
  }

  /**
   * Implements the delete button. Default implementation marks the server inactive.
   */
  protected def deleteServer(server: S) {
    server.activate(false)
  }

  protected def undeleteServer(server: S) {
    server.activate(true)
  }

  protected def addServer(dialog: String) = {
    "* *" #> (SHtml.ajaxButton(Text("Add"), { () =>
      RunState.svOpEditingServerId(None)
      id = 0
      host = ""
      user = ""
      vcId = ""
      password = ""
      hostEditable = true
      vchost = ""
      cafeHost = ""
      cafeUser = ""
      cafePass = ""
      showDialog(dialog)
    }))
  }

  protected def hostControl = {
    if (hostEditable) SHtml.text(host, s => host = s.trim(), "class" -> "wideField") else Text(host)
  }

  protected def hostUserPassControls = {
    "#host" #> hostControl &
      "#user" #> SHtml.text(user, s => user = s.trim()) &
      "#password" #> {
        val pass = if (password.isEmpty) "" else UnsetPassword
        SHtml.password(pass, { pw =>
          val f = (x: String) => password = x
          ifPasswordSet(f)(pw)
        })
      }
  }

  def showInactiveCheckbox = {
    SHtml.ajaxCheckbox(showInactive, { checked =>
      showInactive = checked
      makeReloadResponse(this)
    })
  }

  // Reloader

  protected def createCssSel: Option[CssSel] = None

  protected def unblockAndRun(jsCmds: List[JsCmd]): JsCmd = (Unblock :: jsCmds).reduceLeft(_ & _)

  protected def unblockAndRun(jsCmds: JsCmd*): JsCmd = unblockAndRun(jsCmds.toList)

  protected def showDialog(template: String) = {
    S.runTemplate(List(template)).map({ ns: NodeSeq =>
      ModalDialog(ns,
        JsObj("cursor" -> "default",
          "left" -> "5%",
          "right" -> "5%",
          "top" -> "5%",
          "width" -> "inherit",
          "text-align" -> "left"))
    }).open
  }

  protected def serverExistsMsg(m: String, inactive: Boolean) =
    "A server %s is already defined%s".format(m, if (inactive) " and is inactive. Check the <Show Inactive> checkbox and push the <Activate> button to reactivate it." else ".")
}

package com.vmware.cloud.usgmtr.comet

import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.snippet._
import com.vmware.cloud.usgmtr.util.BoxOpener._
import net.liftweb.actor._
import net.liftweb.http._
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds._
import scala.xml._
import scalaz.Scalaz._
import org.squeryl.PrimitiveTypeMode.inTransaction

case class CertKey(providerId: Int, host: String)

class ManageCometActor extends CometActor with CometListener
  with CertRows
  with Forms {
  private var opCertInputs: Option[Iterable[CertInput]] = none

  def registerWith = ManageCometDispatcher

  // The server lists read the database, and the functions of what they render (Edit, Delete) run
  // in this actor, outside any request's transaction: each message is handled in one.
  override protected def around[R](f: => R): R = inTransaction(f)

  override def lowPriority: PartialFunction[Any, Unit] = {
    case ManageCometDispatcher.UpdateCerts(certs) ⇒ {
      opCertInputs = Some(certs)
      partialUpdate(update)
    }

    case ManageCometDispatcher.ReloadServers(serverType, opHighlightId) => {
      var cmd: JsCmd = Templates(List("_" + serverType)).map {
        ns => Replace(serverType.toString, ns)
      }.open

      opHighlightId foreach { id =>
        cmd = cmd & highlight(s"${serverType.toString}-$id td")
      }

      partialUpdate(cmd)
    }
  }

  private val certsSection = "certsSection"

  private def update: JsCmd =
    replaceCertsTable &
      (if (numCerts == 0) hide(certsSection) else show(certsSection))

  private def replaceCertsTable = Replace("certsTable", contents)

  def render = jsToXmlOrJsCmd(OnLoad(update))

  private def contents =
    <span id="certsTable">
      { opCertInputs.map(certRows(_)) | NodeSeq.Empty }
    </span>

  // ~ yields 0 when no certificates are loaded
  private def numCerts: Int = ~(opCertInputs.map(_.size))
}

object ManageCometDispatcher extends LiftActor with ListenerManager {
  case class UpdateCerts(certs: Iterable[CertInput])
  case class ReloadServers(serverType: ServerType.Value, opHighlightId: Option[Int] = None)

  def createUpdate = "Not used"

  override def lowPriority: PartialFunction[Any, Unit] = {
    case s => updateListeners(s)
  }
}

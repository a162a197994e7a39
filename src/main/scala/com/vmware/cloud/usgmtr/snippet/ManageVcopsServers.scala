/*
 * Builds the Lift page for vCenter Operations Manager servers. It renders one row per active
 * server with its version, product name and active vCenter hosts, and it offers a Rebuild button.
 * Rebuild runs in a background future that logs in to each active vCenter Server through a
 * parallel runner. It saves the extensions they report only when no login failed, then reloads the
 * list through the comet dispatcher and posts a status message.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.comet.ManageCometDispatcher
import com.vmware.cloud.usgmtr.commons.{ServerType, UmMessageType}
import com.vmware.cloud.usgmtr.collect.vc.LoginTester
import com.vmware.cloud.usgmtr.{MainMsgCollector, BgMsg}
import com.vmware.cloud.usgmtr.schema.{UmSchema, VcopsServer, VcServer}
import net.liftweb.http.SHtml
import org.squeryl.PrimitiveTypeMode._
import scala.concurrent.{Future, future}
import scala.concurrent.ExecutionContext.Implicits.global
import net.liftweb.http.js.JsCmds
import scala.xml.Text
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr.commons.Parallelizer
import com.vmware.cloud.usgmtr.model.{VrOps, VcopsLicenseNames, VcOpsServer}

class ManageVcopsServers extends ManageServers[VcopsServer] with ServerWithoutCert {
   private val rebuildOp = "Rebuilding vCenter Operations Manager servers list"

   private val bgMsg = BgMsg.onePerClass(rebuildOp) _

   def rebuildButton =
      "* *" #> SHtml.ajaxButton(Text("Rebuild"), { () =>
         // rebuild returns its Future at once, so the "started" message is posted before any login
         // runs; results reach the page later through messages and the comet reload, hence Noop.
         rebuild()
         MainMsgCollector.add(bgMsg(s"$rebuildOp has started.", UmMessageType.Info))
         JsCmds.Noop
      }, "title" -> "Rebuild this table by querying all vCenter Servers")

   override def cssSel(server: VcopsServer): CssSel =
      "#row [id]" #> (ServerType.vropsServers + "-" + server.id) &
         "#version" #> Text(server.version) &
         "#productName" #> Text(VrOps.productName(VcopsLicenseNames.nameForId(server.licenseNameId))) &
         "#vcServers" #> Text(server.vcServers.filter(_.active).map(_.host).toSeq.sorted.mkString(", ")) &
         super.cssSel(server)

   def serversList = "#row" #> serverToCssSel(view2QueryAll(UmSchema.vcopsServers).filter(_.active))

   override protected def isActive(server: VcopsServer) = server.active
   override protected def deleteConfirmationMsg = "Delete this server?"

   // Logs in to every active vCenter Server and saves the vCenter Operations extension it reports
   private def rebuild(): Future[Unit] = future {
      case class VcServerAndResults(vcServer: VcServer, results: LoginTester.Results)

      // Parallel workers append to this list, which is why each append is synchronized on this.
      var errors = List[String]()
      val serverAndResultses = Parallelizer.run("vCenter Operations Managers refresh", 20,
         transaction(VcServer.fetchActiveDecrypted.toList), (vcServer: VcServer) =>
            transaction {
               LoginTester.test(vcServer.host, vcServer.port, vcServer.userName, vcServer.password) match {
                  case Left(error) =>
                     this.synchronized { errors ::= error }
                     None
                  case Right(loginResults) =>
                     Some(VcServerAndResults(vcServer, loginResults))
               }
            }).flatten

      // A single failed login skips every save, so a partial rebuild stores nothing.
      if (errors.isEmpty) {
         inTransaction {
            serverAndResultses.foreach(serverAndResults =>
               VcOpsServer.saveForVc(serverAndResults.vcServer.id, serverAndResults.results.opVcopsExtensionInfo))
         }
         ManageCometDispatcher ! ManageCometDispatcher.ReloadServers(ServerType.vropsServers)
         MainMsgCollector.add(bgMsg(s"$rebuildOp has completed.", UmMessageType.Info))
      } else {
         MainMsgCollector.add(bgMsg(s"$rebuildOp has ended with these errors: ${errors.mkString(", ")}",
            UmMessageType.Error))
      }
   }
}

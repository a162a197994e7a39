/*
 * Lift snippet that lists, adds, edits, deletes and restores vCD servers on top of the generic
 * ManageServers behaviour. Rows come from UmSchema.vcdServers, with version and port bound beside
 * the inherited fields. The edit form is filled from the server whose id RunState holds, and on
 * accept it validates input and queues a certificate check instead of saving. Deletes and restores
 * enqueue ServersChangeEvent messages for the provider.
 */
package com.vmware.cloud.usgmtr.snippet

// helpers
import net.liftweb.util.Helpers._

// utils
import scalaz._
import Scalaz._

// misc

import com.vmware.cloud.usgmtr._
import schema.{UmSchema}
import model.{Vcd, GeneralSaver}
import schema.{VcdServer}
import commons.ServerType
import rest.{PushQueues}
import apimsg.{VcdServerT, CheckCertificate, ServersChangeEvent, TestingCredentials}

// lift
import net.liftweb._
import net.liftweb.util._
import http._

// squeryl
import org.squeryl.PrimitiveTypeMode._

// misc
import scala.xml.{Text}

///////////////////////////////////////////////////////////////////////////////////////////////////
//                                   vCD Servers Snippet                                         //
///////////////////////////////////////////////////////////////////////////////////////////////////
class ManageVcdServers extends ManageServers[VcdServer] with ServerWithoutCert {
   /**
    * The row id joins the server type name and the database id, so server 7 gets "<type>-7".
    */
   override def cssSel(server:VcdServer) = {
      "#row [id]" #> s"${ServerType.vcdServers.toString}-${server.id}" &
      "#version" #> Text(server.version) &
      "#port" #> Text(server.port.toString) &
      super.cssSel(server)
   }

   def serversList = {
      "#row" #> serverToCssSel(UmSchema.vcdServers)
   }

   def addButton = {
      addServer("_vcdServer")
   }

   /**
    * The port is kept as text so the form field can hold non-numeric input until acceptAndSave
    * checks it.
    */
   override protected def setCommon(s:VcdServer) {
      port = s.port.toString
      super.setCommon(s)
   }

   override protected def isActive(server:VcdServer) = server.active

   override protected def deleteServer(server:VcdServer) = {
      if(UmSchema.vcdServerCustomers.where(x => x.vcdServerId === server.id).headOption.isDefined) {
          super.deleteServer(server)
      } else {
         server.activate(false)
      }
      // Runs after either branch, so the cleanup and the delete event happen whether the row was
      // deleted or only deactivated.
      Vcd.handleDeleteVcd(server.id)
      PushQueues.enqueue(Authenticator.providerId, ServersChangeEvent(Seq(VcdServerT(server)), delete = true))
   }

   override protected def undeleteServer(server:VcdServer) = {
      PushQueues.enqueue(Authenticator.providerId, ServersChangeEvent(Seq(VcdServerT(server))))
      super.undeleteServer(server)
   }

   def editServer = {
      // Only an id that is set and found in the table fills the form, using the decrypted server.
      RunState.svOpEditingServerId.get.foreach {
         id =>
            (UmSchema.vcdServers.lookup(id) map(_.decrypted)).foreach {
               s => setCommon(s)
            }
      }

      def acceptAndSave() = {
         errors.clear
         asInt(port).toOption map {
            intPort =>
               // Some only when another server (different id) has the same host and port; the
               // value says whether that one is inactive.
               val opExistingIsInactive =  UmSchema.vcdServers.where(s => s.host === host and s.port === intPort and s.id <> id).headOption.map(!_.active)
               if(opExistingIsInactive.isDefined) {
                  errors += serverExistsMsg("with host " + host + " and port " + port, opExistingIsInactive | false)
               } else if(Seq(host, port, user, password).exists(_.isEmpty)) {
                  errors += "All fields are required"
               } else {
                  PushQueues.enqueue(Authenticator.providerId,
                     CheckCertificate(ServerType.vcdServers, host, intPort, Some(TestingCredentials(user, password)), Some(GeneralSaver.Other(id)))
                  )
               }

         } getOrElse {
            errors += "Port must be numeric"
         }
         // The dialog closes and the list reloads only when validation queued the check without
         // errors.
         if(errors.isEmpty) {
            unblockAndRun(reloadVcdServers)
         } else {
             showErrors
         }
      }

      hostUserPassControls &
      "#port" #> SHtml.text(port, port = _ ) &
      closeButtons(acceptAndSave _)
   }
}

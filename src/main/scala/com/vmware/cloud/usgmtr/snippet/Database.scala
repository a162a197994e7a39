/*
 * Lift snippets and an actor for deleting old data. A button leads to a form that takes an age in
 * days and a typed confirmation. On submit, a DeleteData message goes to the actor, which runs the
 * deletion and reports start, progress, finish or failure to both the log and MainMsgCollector.
 */
package com.vmware.cloud.usgmtr.snippet

import akka.actor.Actor
import net.liftweb.http.S
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.SHtml
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr._
import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.commons._
import commons.umhealth.umHealthPing

class Database() {

   def database = {
      ("#deleteOldButton" #> SHtml.ajaxButton("Delete Old Data...",
         () => S.redirectTo("deleteOldData")))
   }

   def deleteOldData() = {
      // Default age is 365 * 3 = 1095 days.
      var ageInDays          = (365 * 3).toString
      var confirm            = ""

      ("#ageInDays" #> SHtml.text(ageInDays, ageInDays = _) &
         "#confirm" #> SHtml.text(confirm, confirm = _) &
         "#submit" #> SHtml.ajaxSubmit(
            "Delete", () => {

               // The message is sent only if the age parses as an Int and the confirm field reads
               // "confirm" in any case. Otherwise the submit does nothing.
               for {
                  age <- asInt(ageInDays).toOption
                  if confirm equalsIgnoreCase "confirm"
               } UmActors.oldDataDeleter ! DeleteData(age)

               Noop
            }))
   }
}

case class DeleteData(ageInDays: Int)

class OldDataDeleter extends Actor with Loggable {

   def receive: Receive = {
      case DeleteData(ageInDays) =>
         // Fixes the "deleteData" key, so every message from this run is built with the same key.
         val bgMsg = BgMsg.onePerClass("deleteData", _: String, _: UmMessageType.Value)

         logInfo(s"Will now delete older than $ageInDays days")
         MainMsgCollector.add(bgMsg("Starting to delete old data", UmMessageType.Info))
         try {
            model.OldDataDeleter.delete(ageInDays,
               progressMsg => {
                  logInfo(progressMsg)
                  MainMsgCollector.add(bgMsg(progressMsg, UmMessageType.Info))
               })
            val doneMsg = "Deleting old data is finished"
            logInfo(doneMsg)
            MainMsgCollector.add(bgMsg(doneMsg, UmMessageType.Info))
         } catch {
            // Exceptions are caught and reported as Error messages.
            case e: Exception =>
               val msg = "Deleting old data has failed: " + e
               logError(msg, e)
               MainMsgCollector.add(bgMsg(msg, UmMessageType.Error))
         }

      case ping: umHealthPing => sender ! ping.respondStr
   }
}

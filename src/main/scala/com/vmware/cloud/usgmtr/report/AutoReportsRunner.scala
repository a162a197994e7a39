/*
 * Actor that runs two daily jobs on its own two-thread executor, both scheduled from the
 * constructor. The self-report job sends RunNow to the actor. The actor then checks that a
 * provider and an email server are configured. It emails each report set whose reporting day has
 * come and that was not sent this calendar month, then records lastSent. The VMware job runs its
 * callback straight on an executor thread. When enabled and on or after the configured day, it
 * emails the configured report ids to the configured address. Missing configuration is reported as
 * one combined message. Stop or postStop shuts the executor down.
 */
package com.vmware.cloud.usgmtr.report

import java.sql.Timestamp
import java.util.concurrent.{ScheduledExecutorService, Executors, TimeUnit}

import akka.actor.Actor
import com.vmware.cloud.usgmtr.commons.umhealth.umHealthPing
import com.vmware.cloud.usgmtr.commons.{UmMessageType, Loggable}
import com.vmware.cloud.usgmtr.schema._
import org.joda.time.DateTime
import com.vmware.cloud.usgmtr.util.InitParams
import scala.util.Random
import com.vmware.cloud.usgmtr.{MainMsgCollector, BgMsg}

import scalaz._
import Scalaz._
import scala.Predef._
import org.squeryl.PrimitiveTypeMode._
import org.scala_tools.time.Imports._

/**
 * Actor which manages auto reports sending tasks:
 * - periodically sends auto reports
 * - handles the messages requesting to send reports immediately
 */
class AutoReportsRunner extends Actor with Loggable {

  /**
   * Both scheduled jobs run here, outside the actor's mailbox. The VMware callback therefore runs
   * its database work concurrently with message handling.
   */
  private val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(2)

  import AutoReportsRunner._

  /**
   * The two validations accumulate through |@|, so one message lists every missing item. For
   * example, with no provider and a blank server name, the message ends "provider information,
   * email server".
   */
  def validateEmailAndSendReportsToVmwareNow(isAutomatcSubmitToVMWare: Boolean) = transaction {

    val valProvider: Validation[NonEmptyList[String], Provider] =
      UmSchema.providers.headOption.map(_.successNel[String]).getOrElse {
        "provider information".failureNel[Provider]
      }

    val valEmailServer: Validation[NonEmptyList[String], EmailServer] =
      UmSchema.emailServer.headOption.map(entity ⇒ entity.decrypted) match {
        // A stored email server whose server field is empty counts as not configured.
        case Some(server) if server.server.nonEmpty ⇒ server.successNel[String]
        case _ ⇒ "email server".failureNel[EmailServer]
      }

    (valProvider |@| valEmailServer) { (provider, emailServer) ⇒
      (provider, emailServer)
    } match {
      case Success((provider, emailServer)) ⇒ {
        sendNow(provider, emailServer, isAutomatcSubmitToVMWare)
      }
      case Failure(f) ⇒ {
        val msg = "Automatic reports needs the following information configured on the Manage Page: " + f.toList.mkString(", ")
        logError(msg)
        // Posted under source "ar-val" with replaceSameSource set, so repeated failures reuse that
        // source tag.
        MainMsgCollector.add(BgMsg(msg, UmMessageType.Error, source = "ar-val", replaceSameSource = true))
      }
    }
  }

  def sendNow(provider: Provider, emailServer: EmailServer, isAutomaticSubmitToVMware: Boolean) = {
      if (shouldSentReport(isAutomaticSubmitToVMware)) {
        val reportIds: Seq[Int] = InitParams.autoReportingReportIds.map(_.toInt)
        val fromEmail: String = provider.email
        val toEmail: String = InitParams.autoReportingToEmail.toString
        EmailReport.createAndEmailReportSubmitToVMware(provider, emailServer, reportIds, fromEmail, toEmail)
      } else {
        logInfo("A report was already sent this month")
      }
  }

  /**
   * Manual requests (false) always pass. Automatic ones pass when the stored last-sent month is
   * earlier than the current month, or the year is earlier. With no stored value, the default lies
   * two months back. If now is month 2, that default is month 12 of last year, and the earlier
   * year lets the send go ahead.
   */
  def shouldSentReport(isAutomaticSubmitToVMware: Boolean): Boolean = {
    if (isAutomaticSubmitToVMware) {
      val now = new DateTime()
      // when no last sent time is stored, default to two months ago
      val savedTime = KeyValueStore.getValue("autoReporting.lastSentTime", now.minusMonths(2).getMillis().toString)
      // The stored value must be epoch milliseconds as a decimal string; anything else makes
      // toLong throw.
      val lastSentTime: DateTime = new DateTime(savedTime.toLong)
      lastSentTime.year.get() < now.year().get() || lastSentTime.monthOfYear().get() < now.monthOfYear().get()
    } else true
  }

  def receive = {
    case RunNow ⇒ {
      validateAndSendReports()
    }
    // Passes false, so an explicit request skips the once-a-month check.
    case SendReportsToVmwareNow ⇒ {
      validateEmailAndSendReportsToVmwareNow(false)
    }
    case Stop ⇒ {
      // Only the executor stops; the actor itself keeps handling messages.
      scheduler.shutdownNow()
    }
    // Respond to health pings.
    case ping: umHealthPing =>
      sender ! ping.respondStr
    case msg ⇒ logWarn(s"Received unexpected $msg")
  }

  override def postStop() {
    scheduler.shutdownNow()
  }

  // Runs during construction, so every new instance schedules fresh jobs on its own executor.
  start()

  private def start() {
    // schedule the auto report to self one a day at the configured time
    scheduleAutomaticReporting(() => self ! RunNow, InitParams.autoReportingToSelfTimeOfDay, false)

    // send the auto report to VMWare only when enabled and on or after the configured day
    val reportCallback: () => Unit = () => {
      // Until the user accepts the legal form the key is absent: not enabled (a throw would cancel this task).
      val isAutoReportingEnabled = KeyValueStore.getValue("autoReporting.isEnabled", "false").toBoolean
      // Day of month is compared with the configured day, so the callback fires on every remaining
      // day of the month once that day is reached.
      if (isAutoReportingEnabled && DateTime.now.day().get >= InitParams.autoReportingReportDay) {
        validateEmailAndSendReportsToVmwareNow(true)
      }
    }
    // schedule the auto report to vmware once a day on the configured time
    scheduleAutomaticReporting(reportCallback, InitParams.autoReportingToVMwareTimeOfDay, true)
  }

  /**
   * Today's run time is built from the hours, minutes and seconds, and days are added until the
   * delay is non-negative. For example, a 02:00 target at 14:00 gives -43200 s, plus 86400 s,
   * which is 43200 s. After that the job repeats every 86400 seconds.
   */
  def scheduleAutomaticReporting(callback: () => Unit, hms: InitParams.Hms, isSubmitToVMware: Boolean) {
    val runTimeTodayMs = if (isSubmitToVMware) {
      // The random offset is drawn once here, so the time stays fixed for this instance's
      // lifetime.
      val updatedHms = addRandomizationMinutes(hms)
      logInfo(s"Scheduling automatic reporting to VMware task for every day at $updatedHms")
      DateTime.now().withHourOfDay(updatedHms.hours).
        withMinuteOfHour(updatedHms.minutes).
        withSecondOfMinute(updatedHms.seconds).
        withMillisOfSecond(0).
        toDate.
        getTime
    } else {
      logInfo(s"Scheduling automatic reporting to self task for every day at $hms")
      DateTime.now().withHourOfDay(hms.hours).
        withMinuteOfHour(hms.minutes).
        withSecondOfMinute(hms.seconds).
        withMillisOfSecond(0).
        toDate.
        getTime
    }
    var nextRunSecs = (runTimeTodayMs - System.currentTimeMillis()) / 1000
    val dayInSeconds = 24 * 60 * 60
    while (nextRunSecs < 0) nextRunSecs += dayInSeconds

    logInfo("Checking if it is time to send reports now.")
    // Only the VMware job gets an extra one-off check five minutes after startup, on top of the
    // daily schedule.
    if (isSubmitToVMware) {
      // run an initial check five minutes after starting up
      scheduler.schedule(new Runnable() {
        def run() = callback()
      }, 5, TimeUnit.MINUTES)
    }

    logInfo(s"Running the next check in $nextRunSecs seconds")
    scheduler.scheduleAtFixedRate(new Runnable() {
      def run() = callback()
    }, nextRunSecs, dayInSeconds, TimeUnit.SECONDS)
  }

  /**
   * Adds 0 to max-1 random minutes and carries overflow into the hour modulo 24. For example,
   * 23:50 plus 25 gives minute 75, so hour (23+1)%24=0 and minute 15. Random.nextInt throws if the
   * configured maximum is not positive.
   */
  private def addRandomizationMinutes(hms: InitParams.Hms): InitParams.Hms = {
    var minute = hms.minutes
    var hour = hms.hours
    val random: Random = new Random()
    minute = minute + random.nextInt(InitParams.autoReportingMaxRandomMinutes)
    if (minute >= 60) {
      hour = (hour + (minute / 60)) % 24
      minute = minute % 60
    }
    InitParams.Hms(hour, minute, hms.seconds)
  }

  private def validateAndSendReports() {
    transaction {
      val reportSets = UmSchema.reportSets.toSeq
      // With no report sets, nothing is validated or sent, so no error message appears either.
      if (reportSets.nonEmpty) {

        val valProvider: Validation[NonEmptyList[String], Provider] =
          UmSchema.providers.headOption.map(_.successNel[String]).getOrElse {
            "provider information".failureNel[Provider]
          }

        val valEmailServer: Validation[NonEmptyList[String], EmailServer] =
          UmSchema.emailServer.headOption.map(entity ⇒ entity.decrypted) match {
            case Some(server) if server.server.nonEmpty ⇒ server.successNel[String]
            case _ ⇒ "email server".failureNel[EmailServer]
          }

        (valProvider |@| valEmailServer) { (provider, emailServer) ⇒
          (provider, emailServer)
        } match {
          case Success((provider, emailServer)) ⇒ {
            sendReportsToVmware(reportSets, provider, emailServer)
          }
          case Failure(f) ⇒ {
            val msg = "Automatic reports needs the following information configured on the Manage Page: " + f.toList.mkString(", ")
            logError(msg)
            MainMsgCollector.add(BgMsg(msg, UmMessageType.Error, source = "ar-val", replaceSameSource = true))
          }
        }
      }
    }
  }

  private def sendReportsToVmware(reportSets: Iterable[ReportSet], provider: Provider, emailServer: EmailServer) {
    reportSets.foreach { rs ⇒
      val lastSentPart = rs.lastSent.map(t ⇒ s", last sent: ${t.toString}").getOrElse("")
      logDebug(s"Report Set ${rs.name}, reporting day: ${rs.reportingDay}, to: ${rs.to}${lastSentPart}")

      val now = DateTime.now()
      // A set counts as sent when its lastSent falls in the current year and month; a set with no
      // lastSent has never been sent.
      val alreadySentThisMonth = rs.lastSent.map { lastSent ⇒ val sentTime = new DateTime(lastSent.getTime); sentTime.year.get == now.year.get && sentTime.month.get == now.month.get }.getOrElse(false)
      // For example, with reportingDay 5, nothing is sent on day 3 and the set goes out on day 5
      // or any later day that month.
      if (!alreadySentThisMonth && now.day.get >= rs.reportingDay) {
        transaction {
          if (EmailReport.createAndEmailReportSubmitToSelf(provider, emailServer, rs)) {
            // lastSent is updated only when the email call returns true, so a failed send is
            // retried at the next daily run.
            UmSchema.reportSets.update(rs.copy(lastSent = Some(new Timestamp(now.getMillis))))
          }
        }
      }
    }
  }
}

/**
 * Messages the actor handles: run the self-report check, send to VMware immediately, and stop the
 * executor.
 */
object AutoReportsRunner {
  case object RunNow
  case object SendReportsToVmwareNow
  case object Stop
}

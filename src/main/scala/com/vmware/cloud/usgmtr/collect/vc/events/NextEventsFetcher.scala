/*
 * Polls a vSphere property collector with waitForUpdatesEx and gathers its change sets, asking
 * again while replies are marked truncated. The version from each reply is kept between getNext
 * calls, so later calls fetch only newer changes. A full sync clears the version to refetch
 * everything.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

import java.text.NumberFormat

import com.vmware.cloud.usgmtr.apimsg.ChangeSet
import com.vmware.cloud.usgmtr.collect.vc.InventoryHelper
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.vim25.{InternalVimPortType, ManagedObjectReference, WaitOptions}
import javax.xml.ws.soap.SOAPFaultException

case class NextEventsFetcher(vimPort: InternalVimPortType, propertyCollector: ManagedObjectReference) extends Loggable {
  private val BlankVersionToFetchAll = ""

  /**
   * This holds the last version received. The blank value asks for all current state, and the
   * field is shared by every getNext call on this instance.
   */
  private var version = BlankVersionToFetchAll

  private val numberFormat = NumberFormat.getInstance()
  numberFormat.setMaximumFractionDigits(2)

  def getNext(waitSeconds: Int, notifyIssuingRequest: () => Unit, fullSync: Boolean): Vector[ChangeSet] = {
    val waitOptions: WaitOptions = new WaitOptions() {
      setMaxWaitSeconds(waitSeconds)
    }
    var continueTruncated = true
    var allChangeSets = Vector[ChangeSet]()
    val multiRequestStartTime = System.currentTimeMillis
    var numRequests = 0

    logTrace(s"Requesting updates")

    if (fullSync) {
      version = BlankVersionToFetchAll
      logInfo("Fetching full inventory")
    }

    while (continueTruncated) {
      // The callback runs before every request, including each follow-up for a truncated reply.
      notifyIssuingRequest()
      numRequests += 1
      val requestStart = System.currentTimeMillis

      val updateSet = try {
        Option(vimPort.waitForUpdatesEx(propertyCollector, version, waitOptions))
      } catch {
        // A fault is only logged at debug level and ends the loop. The version is left unchanged,
        // so the next call resumes from the same point.
        case e: SOAPFaultException => logDebug(s"SOAP error message: ${e.getMessage}")
          None
      }

      val numChangeSets = updateSet match {
        case Some(s) => if (s.getFilterSet != null) {
          version = s.getVersion
          val changeSets = InventoryHelper.changeSetsFromUpdateSet(s)
          allChangeSets = allChangeSets ++ changeSets
          // A truncated reply means more changes are waiting, so the loop asks again using the
          // version just stored.
          continueTruncated = s.isTruncated == true
          changeSets.size
        } else {
          continueTruncated = false
          0
        }
        case None =>
          continueTruncated = false
          0
      }

      // For example, three requests log "Part 1: ", "Part 2: " and "Part 3: ", while a single
      // untruncated reply gets no prefix.
      val part = if (continueTruncated || numRequests > 1) {
        s"Part ${numberFormat.format(numRequests)}: "
      } else {
        ""
      }

      logTrace(s"$part${numberFormat.format(numChangeSets)} change sets returned in" +
        s" ${numberFormat.format((System.currentTimeMillis - requestStart)/1000d)} seconds")
    }

    if (numRequests > 1) logTrace(s"${numberFormat.format(allChangeSets.size)} change sets returned in" +
      s" ${numberFormat.format((System.currentTimeMillis - multiRequestStartTime)/1000d)} seconds")

    allChangeSets
  }

}

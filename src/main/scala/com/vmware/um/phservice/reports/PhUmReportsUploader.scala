package com.vmware.um.phservice.reports

import java.io.{File, IOException}
import java.nio.file.Files

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.ph.common.net.ProxySettings
import com.vmware.um.phservice.PhUpload

/**
 * Uploads a file of reports (the zip of the automatic reports) to the PH service for the collector
 * id and the meter's instance id, as PhUpload does. A failed upload is tried again up to maxRetries
 * times, 1, 2, 4 ... seconds apart; the last failure is thrown.
 */
class PhUmReportsUploader(maxRetries: Int, proxySettings: ProxySettings, collectorId: String, instanceId: String,
                          uploadEnv: String) extends Loggable {

  def uploadReport(report: File): Unit = {
    val body = Files.readAllBytes(report.toPath)
    def attempt(retry: Int): Unit =
      try PhUpload.post(uploadEnv, proxySettings, collectorId, instanceId, "application/zip", body)
      catch {
        case e: IOException if retry < maxRetries =>
          logWarn(s"Upload of ${report.getName} to $uploadEnv failed, retrying", e)
          Thread.sleep(1000L << retry)
          attempt(retry + 1)
      }
    attempt(0)
  }
}

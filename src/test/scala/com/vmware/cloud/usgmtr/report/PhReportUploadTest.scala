package com.vmware.cloud.usgmtr.report

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

import scala.collection.JavaConverters._

import org.apache.commons.io.IOUtils
import org.apache.directory.shared.ldap.model.cursor.Tuple
import org.junit.Assert._
import org.junit.Test

import com.vmware.cloud.usgmtr.db.TestRows.rolledBack
import com.vmware.cloud.usgmtr.schema.ProxySettings
import com.vmware.cloud.usgmtr.util.InitParams
import standin.ph.PhServer

/** The upload of the automatic reports to the maker, against the stand-in at the settings' address. */
class PhReportUploadTest {
  @Test def reportsGoZippedToTheUploadUrlUnderTheCollectorAndInstanceIds(): Unit = rolledBack {
    ProxySettings.deleteProxySettings() // no proxy: straight to phUploadEnv
    val metadata = InitParams.autoReportingMetadataFileName
    val folder = Files.createTempDirectory("ph-uploads").toFile
    val server = PhServer.start(folder)
    try {
      // Each call writes the text to a new temporary file and returns its path, which is what the
      // tuples carry.
      def file(text: String) = { val f = File.createTempFile("report", ""); Files.write(f.toPath, text.getBytes); f.getPath }
      // The expected zip has two entries, so the null element in the list adds no entry.
      PhReportUploadHelper.uploadReportsToVmware(List(new Tuple(metadata, file("reports=2")),
        new Tuple("Monthly Usage", file("MUR")), null), "instance-1")
    } finally server.stop()

    // The pattern throws a MatchError unless exactly one upload landed in the collector's folder.
    val Array(upload) = new File(folder, InitParams.autoReportingPhCollectorId).listFiles
    assertTrue(upload.getName, upload.getName.matches("instance-1-\\d+\\.zip"))
    val zip = new ZipFile(upload)
    // The metadata entry keeps its name, while the report entry is named after its title with .zip
    // added.
    assertEquals(Map(metadata -> "reports=2", "Monthly Usage.zip" -> "MUR"),
      zip.entries.asScala.map(e => e.getName -> new String(IOUtils.toByteArray(zip.getInputStream(e)))).toMap)
  }
}

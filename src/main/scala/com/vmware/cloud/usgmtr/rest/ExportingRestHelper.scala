package com.vmware.cloud.usgmtr.rest

import java.io.{File, FileInputStream, FileOutputStream, OutputStream}

import net.liftweb.http.StreamingResponse
import net.liftweb.http.rest.RestHelper

/** A RestHelper whose answers are files to download. */
trait ExportingRestHelper extends RestHelper {

  /** What `fn` writes, sent as the text file `<filenamePrefix>.txt`. */
  def export(filenamePrefix: String, fn: OutputStream => Unit): StreamingResponse = {
    val file = File.createTempFile(filenamePrefix, ".txt")
    val out = new FileOutputStream(file)
    try fn(out) finally out.close()
    ExportingRestHelper.fileResponse(file, filenamePrefix + ".txt", "text/plain; charset=utf-8")
  }
}

object ExportingRestHelper {

  /** Streams `file` as the attachment `name`; the file is deleted once sent, unless `keep`. */
  def fileResponse(file: File, name: String, contentType: String, keep: Boolean = false): StreamingResponse = {
    val in = new FileInputStream(file)
    StreamingResponse(in, () => { in.close(); if (!keep) file.delete() }, file.length,
      List("Content-Type" -> contentType, "Content-Disposition" -> s"""attachment; filename="$name""""), Nil, 200)
  }
}

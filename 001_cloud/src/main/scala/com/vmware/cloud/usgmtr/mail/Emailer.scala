package com.vmware.cloud.usgmtr.mail

/**
 * Pairs the file read as data with the filename sent in Content-Disposition.
 */
case class Attachment(dataSourceFilename: String, contentDispositionFilename: String)

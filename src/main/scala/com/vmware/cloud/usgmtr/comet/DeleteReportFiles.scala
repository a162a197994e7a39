/*
 * Declares a case class with no fields, so every instance equals every other.
 */
package com.vmware.cloud.usgmtr.comet

case class DeleteReportFiles()

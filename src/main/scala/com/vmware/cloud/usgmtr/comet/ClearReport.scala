/*
 * Broadcast message that makes each report comet listener drop its shown report.
 */
package com.vmware.cloud.usgmtr.comet

case object ClearReport

package com.vmware.cloud.usgmtr.apimsg

///////////////////////////////////////////////////////////////////////////////////
// Messages sent to Data Save Actor for persistence
///////////////////////////////////////////////////////////////////////////////////

/**
 * Save VCF Ops license info
 *
 * @param vcServerId Server ID
 * @param licenseName License name
 * @param identifiers VCF Ops Identifiers
 */
case class SaveVcops(vcServerId: Int, licenseName: String, identifiers: Iterable[String]) extends ApiMessage

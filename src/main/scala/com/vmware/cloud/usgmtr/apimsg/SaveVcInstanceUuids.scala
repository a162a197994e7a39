/*
 * Wraps an Iterable of SchemaMigrationVcData values into one ApiMessage for sending them together.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.SchemaMigrationVcData

case class SaveVcInstanceUuids (schemaMigrationVcDatas: Iterable[SchemaMigrationVcData]) extends ApiMessage

/*
 * Plain record holding an integer id, a version number and a migration-finished flag.
 */
package com.vmware.cloud.usgmtr.schema

case class SchemaInfo(id: Int, version: Int, migrationDone: Boolean)

/*
 * Row type holding a year, a month and a VM id as plain integers.
 */
package com.vmware.cloud.usgmtr.schema

case class MonthlyNewVmCount(year: Int, month: Int, vmId: Int)
{
}

/*
 * Fixed identifier strings naming the product, collector type and service.
 */
package com.vmware.cloud.usgmtr.collect.vcac

object VcacConsts {

  val PRODUCT_ID = "com.vmware.cloud"

  val TYPE_ID = "usgmtr.collector"

  val SERVICE_NAME = "Collector-Service"

}

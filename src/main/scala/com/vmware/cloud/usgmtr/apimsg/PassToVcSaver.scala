package com.vmware.cloud.usgmtr.apimsg

/**
 * Tags for messages that should be passed to VcSaver
 */
trait PassToVcSaver

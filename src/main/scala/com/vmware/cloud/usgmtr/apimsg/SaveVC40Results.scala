/*
 * Bundles CollectionResults with an integer server id and a Boolean saveResourceTree flag into one
 * ApiMessage.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.collect.CollectionResults

case class SaveVC40Results (collectVC40Results: CollectionResults, vcServerId: Int, saveResourceTree: Boolean) extends ApiMessage

/*
 * API message carrying a collection start time and its error messages, possibly empty.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.schema.CollectionMsg
import org.scala_tools.time.Imports.DateTime

case class NotifyCollectionFinished(start: DateTime, errors: Iterable[CollectionMsg]) extends ApiMessage

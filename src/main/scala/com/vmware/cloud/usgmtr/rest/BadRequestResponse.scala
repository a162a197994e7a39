package com.vmware.cloud.usgmtr.rest

import net.liftweb.http.{LiftResponse, PlainTextResponse}

/** 400 Bad Request with the reason as plain text. */
case class BadRequestResponse(message: String) extends LiftResponse {
  def toResponse = PlainTextResponse(message, 400).toResponse
}

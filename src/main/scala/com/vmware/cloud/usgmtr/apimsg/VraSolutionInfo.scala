/*
 * An immutable record of a numeric id, host and user, usable wherever ServerObservedData is
 * expected.
 */
package com.vmware.cloud.usgmtr.apimsg

case class VraSolutionInfo (
  id:            Int, 
  cafeHost:      String, 
  solutionUser:  String
  ) extends ServerObservedData

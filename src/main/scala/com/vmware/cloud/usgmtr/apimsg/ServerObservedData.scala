/*
 * An abstract base type with no members; VraSolutionInfo is the subtype shown here.
 */
package com.vmware.cloud.usgmtr.apimsg

abstract class ServerObservedData

package com.vmware.cloud.usgmtr.rest

/**
 *  Package object for *entities*. It mixes in the generated XML protocol,
 *  so the XML formats of the entity classes are in scope as implicits
 *  for every member of this package.
 */
package object entities extends XMLProtocol

/*
 * Keyed row that pairs a server id with an environment code.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity

case class VcEnv(id: Int, vcServerId: Int, envCode: Int) extends KeyedEntity[Int] {
}

/*
 * A host row holding uuid, vcServerId and moId, with moId stored in column moref; its key id is
 * always 0.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.annotations.Column

case class Host(uuid: String, vcServerId: Int, @Column("moref") moId: String) extends KeyedEntity[Int] {
  val id: Int = 0
}

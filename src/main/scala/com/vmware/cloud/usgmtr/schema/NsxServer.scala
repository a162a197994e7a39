/*
 * Maps rows of the nsxServers table to immutable records. Password encryption and decryption each
 * return a new copy, while activation writes the flag directly to the database. The companion
 * object loads the inactive rows.
 */
package com.vmware.cloud.usgmtr.schema

import java.sql.Timestamp

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Table

case class NsxServer(id: Int,
                        active: Boolean,
                        host: String,
                        port: Int,
                        userName: String,
                        password: String,
                        vchost: String,
                        changed: Timestamp) extends KeyedServer[NsxServer]
{
import com.vmware.util.Encryptor
import com.vmware.cloud.usgmtr.util.InitParams.{encryptionKeyPhrase, encryptionKeySalt}

    override val table: Table[NsxServer] = UmSchema.nsxServers

    // Returns a copy whose password is encrypted with the configured key phrase and salt; the
    // receiver keeps its plain password.
    override def encrypted: NsxServer = copy(password = Encryptor.encrypt(password, encryptionKeyPhrase, encryptionKeySalt))
    override def decrypted: NsxServer = copy(password = decryptAndCatchFailure)

    override def activate(active: Boolean = true): NsxServer =
    {
        // Updates only the row with this id. The method returns this unchanged, so the returned
        // object still carries the previous active value.
        update(table)(t => where(t.id === id) set(t.active := active))
        this
    }
}

object NsxServer
{
    def fetchInactive: Seq[NsxServer] = UmSchema.nsxServers.where(_.active === false).toSeq
    /**
     * Loads the inactive rows, then decrypts each password through decrypted.
     */
    def fetchInactiveDecrypted(): Seq[NsxServer] = fetchInactive.map(_.decrypted)
}

package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.util.Encryptor
import org.squeryl.{Table, KeyedEntity}

abstract class KeyedServer[A <: KeyedEntity[Int]] extends Server with KeyedEntity[Int] with Loggable {

    def table: Table[A]

    // Returns a copy with the password encrypted. (Doesn't modify in place.)
    def encrypted: A

    // Returns a copy with the password decrypted. (Doesn't modify in place.)
    def decrypted: A

    // Encrypts server password and then updates corresponding row in database (insert if new)
    def encryptAndSave() = {
        val server = encrypted
        // An id above zero counts as already stored; zero or less inserts.
        if (server.id > 0) {
            table.update(server)
        } else {
            table.insert(server)
        }
        // Returns the encrypted copy that was saved, not this instance.
        server
    }

    def activate(active: Boolean = true): A

    /**
     * Any Exception is logged and yields a literal string as the password, so callers never see
     * the failure.
     */
    protected def decryptAndCatchFailure = {
        try {
            Encryptor.decrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)
        } catch {
            case e: Exception =>
                //TODO: investigate whether we should throw an exception instead of returning an error string as the password value
                logError(e.getMessage, e)
                "decryption failure"
        }
    }
}

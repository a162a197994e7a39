/*
 * Persists vCenter server records through Squeryl in UmSchema.vcServers. The companion builds new
 * records, queries the metered active and the inactive servers, and keeps a process-wide set of
 * delete callbacks. Instances make encrypted or decrypted copies of their password and write
 * single columns by id. Those writes leave the in-memory object unchanged.
 */
package com.vmware.cloud.usgmtr.schema

import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.util.Encryptor

import java.sql.Timestamp

import org.squeryl.Query
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.dsl.ManyToMany

object VcServer {
   type DeleteListener = (VcServer) => Unit

   /**
    * A var replaced on each add; being a Set, registering the same function value twice keeps one
    * entry.
    */
   private var deleteListeners: Set[DeleteListener] = Set()

   def apply(id:Int, instanceUuid:String, fullName:String, version:String,
      host:String, port:Int, userName:String, password:String, vcdServerId:Int,
      meter:Boolean, sso: Int, pscId: Option[Int]): VcServer =
      // Records built by this overload always start active, stamped with the current time as
      // changed.
      VcServer(id, meter, true, instanceUuid, fullName, version, host, port,
            userName, password, vcdServerId, TimeUtil.tsNow, sso, pscId)

   /**
    * Blank record: id 0, port 443, metering and active on, default sso, no PSC.
    */
   def apply(): VcServer = VcServer(0, true, true, "", "", "", "", 443, "", "", 0, TimeUtil.tsNow, defaultSso, None)

   val defaultSso = 0

   /**
    * Needs both meter and active true, while fetchInactive filters on active alone and so also
    * returns unmetered servers.
    */
   def fetchActive:Seq[VcServer] = UmSchema.vcServers.where(s => s.meter === true and s.active === true).toSeq
   def fetchActiveDecrypted:Seq[VcServer] = fetchActive.map(vc => vc.decrypted)

   def fetchInactive:Seq[VcServer] = UmSchema.vcServers.where(s => s.active === false).toSeq
   def fetchInactiveDecrypted():Seq[VcServer] = fetchInactive.map(vc => vc.decrypted)

   def addDeleteListener(listener: DeleteListener): Unit = deleteListeners = deleteListeners + listener
   /**
    * Calls each listener once; a Set gives no defined call order.
    */
   def notifyDeleteListeners(vcServer: VcServer): Unit = deleteListeners foreach (_(vcServer))

   // VC supports monitoring for version 4.1 onward (plain string comparison)
   def versionSupportsMonitoring(version: String): Boolean = version >= "4.1"
}

case class VcServer(val id: Int,
                    val meter: Boolean,
                    override val active: Boolean,
                    val instanceUuid: String,
                    val fullName: String,
                    val version: String,
                    override val host: String,
                    val port: Int,
                    override val userName: String,
                    override val password: String,
                    val vcdServerId: Int,
                    val changed: Timestamp,
                    val sso: Int,
                    val pscId: Option[Int]) extends KeyedServer[VcServer] {

   /**
    * Lazy, so the many-to-many query through vcVcops is built on first access.
    */
   lazy val vcopsServer: Query[VcopsServer] with ManyToMany[VcopsServer, VcVcops] = UmSchema.vcVcops.left(this)

   override val table = UmSchema.vcServers

   /**
    * Both return copies; the receiver keeps its original password.
    */
   def encrypted:VcServer = copy(password = Encryptor.encrypt(password, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
   def decrypted:VcServer = copy(password = decryptAndCatchFailure)

   /**
    * Only the active column changes; the returned this still holds the old active value.
    */
   def activate(active:Boolean = true) = {
      update(table)(s =>
         where(s.id === id) set(s.active := active))
      this
   }

   def updatePsc(sso: Int, pscId: Option[Int]) = {
      update(table)(s =>
         where(s.id === id) set(s.sso := sso, s.pscId := pscId))
      this
   }

   /**
    * The plaintext is encrypted with the same key phrase and salt before storing.
    */
   def updatePasswordInDatabase(passwordPlaintext: String): Unit = {
      update(table)(s =>
         where(s.id === id)
         set(s.password := encrypt(passwordPlaintext, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)))
   }

   def notifyDeleteListeners(): Unit = VcServer.notifyDeleteListeners(this)
}

/*
 * Tests the license host counts and the latest host rows, both read from UmSchema, and the vCenter
 * list that VcenterElements builds for a license. Host histories are set up so that one host keeps
 * its license, one loses it, and one moves to another license.
 */
package com.vmware.cloud.usgmtr.snippet

import org.junit.Assert._
import org.junit.Test
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.db.TestRows
import com.vmware.cloud.usgmtr.db.TestRows._
import com.vmware.cloud.usgmtr.schema.UmSchema

/** The Licenses page's host counts and vCenters, from the views HostLatest and LicenseHostCount. */
class LicenseHostsTest {
  @Test def aLicenceCountsTheHostsThatHaveItNow(): Unit = rolledBack {
    val (inUse, movedTo) = (license("VMware vSphere 6 Standard"), license("VMware vSphere 6 Enterprise Plus"))
    val (vc, otherVc) = (TestRows.vc(), TestRows.vc())
    // Three hosts on the same vCenter: one kept, one gone and one moved.
    val Seq(current, gone, moved) = (1 to 3).map(_ => host(vc))
    hostHistory(current, inUse, ts("2015-01-01 00:00:00"))
    // An end time closes the period, so gone no longer counts for inUse.
    hostHistory(gone, inUse, ts("2015-01-01 00:00:00"), ts("2015-02-01 00:00:00"))
    hostHistory(moved, inUse, ts("2015-01-01 00:00:00"), ts("2015-02-01 00:00:00"))
    hostHistory(moved, movedTo, ts("2015-02-01 00:00:00"))
    // A history with no end time stays current, so movedTo counts moved and this host, 2 in all.
    hostHistory(host(otherVc), movedTo, ts("2015-03-01 00:00:00"))

    assertEquals(Map(inUse.id -> 1, movedTo.id -> 2), UmSchema.licenseHostCounts
      .where(l => l.id in Seq(inUse.id, movedTo.id)).map(l => l.id -> l.numHosts).toMap)
    // The moved host's latest row is its February change to movedTo.
    val latest = UmSchema.hostLatests.where(_.id === moved.id).single
    assertEquals((moved.moId, movedTo.id, ts("2015-02-01 00:00:00")), (latest.moId, latest.licenseId, latest.time))

    // The anonymous subclass exposes vCenterElements as text for a license.
    val page = new VcenterElements {
      def vCenters(l: com.vmware.cloud.usgmtr.schema.License) = vCenterElements(NameCode(l.name, l.code)).text
    }
    assertEquals(vc.host, page.vCenters(inUse))
    // Several vCenters are listed sorted and joined with ", ".
    assertEquals(Seq(vc.host, otherVc.host).sorted.mkString(", "), page.vCenters(movedTo))
  }
}

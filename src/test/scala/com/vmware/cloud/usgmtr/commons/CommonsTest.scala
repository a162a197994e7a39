/*
 * Unit checks for commons helpers: how Version.≥ compares, how StringUtils.censorKey masks, which
 * default port UrlX gives, and the ordering and failure behaviour of Parallelizer. The last test
 * checks that the Countries lookup maps agree in both directions.
 */
package com.vmware.cloud.usgmtr.commons

import java.net.URL
import java.util.concurrent.ExecutionException

import org.junit.Assert._
import org.junit.Test

import UrlX.urlToUrlX

class CommonsTest {
  @Test def versionsCompareNumericallyPartByPart(): Unit = {
    // Parts compare as numbers, so 10.0 is not below 6, and 6 counts as not below 6.0.0. A part
    // that is not a number, as in 6.x, gives None.
    assertEquals(Some(true), Version.≥("6.1.2", "6"))
    assertEquals(Some(true), Version.≥("6", "6.0.0"))
    assertEquals(Some(true), Version.≥("10.0", "6"))
    assertEquals(Some(false), Version.≥("5.8", "6"))
    assertEquals(None, Version.≥("6.x", "6"))
  }

  @Test def censoredKeyShowsOnlyItsLastFiveCharacters(): Unit = {
    // Each character except the last five becomes *, and the dashes stay. A 3-character key comes
    // back unchanged.
    assertEquals("*****-*****-*****-*****-ABCDE", StringUtils.censorKey("12345-67890-FGHIJ-KLMNO-ABCDE"))
    assertEquals("ABC", StringUtils.censorKey("ABC"))
  }

  @Test def urlWithoutPortUsesTheProtocolDefault(): Unit = {
    assertEquals(443, new URL("https://vc.example/sdk").port)
    assertEquals(8443, new URL("https://vc.example:8443/sdk").port)
  }

  @Test def parallelResultsKeepTheOrderOfTheItems(): Unit = {
    // Item i sleeps 20 − i ms, so later items tend to finish first. The result must still follow
    // the input order.
    val out = Parallelizer.run("test", 4, (1 to 20).toVector, (i: Int) => { Thread.sleep(20 - i); i * i })
    assertEquals((1 to 20).map(i => i * i), out)
  }

  @Test(expected = classOf[ExecutionException])
  def parallelFailureIsThrown(): Unit =
    // Item 2 throws, and run rethrows the failure as ExecutionException.
    Parallelizer.run("test", 2, Seq(1, 2, 3), (i: Int) => if (i == 2) sys.error("boom") else i)

  @Test def countryCodesAndNamesMapBothWays(): Unit = {
    assertEquals(Some("Germany"), Countries.namesByCode.get("DE"))
    assertEquals(Some("DE"), Countries.codesByName.get("Germany"))
    assertFalse(Countries.namesByCode.contains("XX"))
  }
}

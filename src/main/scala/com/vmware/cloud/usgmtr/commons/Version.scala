package com.vmware.cloud.usgmtr.commons

/** Comparison of dotted version numbers such as 6.1.2. */
object Version {
  /**
   * Whether version a is at least version b, part by part, missing parts counting as 0; None when
   * either has a part that is not a number.
   */
  def ≥(a: String, b: String): Option[Boolean] = {
    def parts(v: String) = v.trim.split('.').toList.map(p => scala.util.Try(p.toInt).toOption)
    val (pa, pb) = (parts(a), parts(b))
    if ((pa ++ pb).contains(None)) None
    else {
      val n = math.max(pa.size, pb.size)
      val diffs = pa.flatten.padTo(n, 0).zip(pb.flatten.padTo(n, 0)).map { case (x, y) => x compare y }
      Some(diffs.find(_ != 0).getOrElse(0) >= 0)
    }
  }
}

/*
 * Builds a TraversalSpec that follows path from objects of specType and selects itself by name, so
 * the traversal repeats down nested levels.
 */
package com.vmware.cloud.usgmtr.collect.vc

import com.vmware.vim25.{SelectionSpec, TraversalSpec}

class TraversalSpecBuilder {

  def create(name: String, path: String, specType: String): TraversalSpec = {
    val ts = new TraversalSpec()
    ts.setName(name)
    ts.setPath(path)
    ts.setType(specType)
    Some(false).foreach(s => ts.setSkip(s))

    val spec = new SelectionSpec()
    spec.setName(name)

    ts.getSelectSet.add(spec)

    ts
  }

}

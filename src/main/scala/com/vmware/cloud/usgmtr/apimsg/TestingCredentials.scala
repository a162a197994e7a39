package com.vmware.cloud.usgmtr.apimsg

case class TestingCredentials(userName: String, password: String) {
  // the password is left out of the string form
  override def toString(): String = {

    // getSimpleName gives only the class name, without its package.
    this.getClass.getSimpleName + s" userName: $userName."
  }
}

package com.vmware.cloud.usgmtr.apimsg

// Represent a reference to a EVDATIX managed Object uniquely identified by a MoID
case class MoRef(oType: String, moId: String)

/*
 * Models a customer's VM rule as a Squeryl entity, tags which interface created it, and counts
 * rules per customer. Construction validates fields, checking the object/value type pairing first,
 * so a bad combination throws IllegalArgumentException rather than yielding an instance.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import org.squeryl.PrimitiveTypeMode.count
import org.squeryl.PrimitiveTypeMode.from
import org.squeryl.PrimitiveTypeMode.groupBy
import org.squeryl.PrimitiveTypeMode.int2ScalarInt
import org.squeryl.dsl.ManyToOne

import com.vmware.cloud.usgmtr.schema.RuleObjectType.RuleObjectType
import com.vmware.cloud.usgmtr.schema.RuleValueType.RuleValueType
import com.vmware.cloud.usgmtr.schema.RuleCreator.RuleCreator

object RuleCreator extends Enumeration {
	type RuleCreator = Value

	val Web = Value(1, "Web")
	val Vcim = Value(2, "vCloud Integration Manager")
	val Api = Value(3, "API")
	val Vcd = Value(4, "vCloud Director")
}

object CustomerVmRule {
	/**
	 * A def, so it queries on every call; customer 7 with three rules yields 7 -> 3, and rule-less
	 * customers are absent.
	 */
	def rulesByCustomer =
	  from(UmSchema.customerVmRules)(r =>
		  groupBy(r.customerId)
		  .compute(count(r.id))
	  ).map(m =>
		  m.key -> m.measures
	  ).toMap
}

case class CustomerVmRule (
	val customerId: Int,
	val vcServerId: Option[Int],
	val objectType: RuleObjectType,
	val valueType: RuleValueType,
	val value: Option[String],
	val createdBy: RuleCreator
) extends KeyedEntity[Int] {

	/**
	 * Declared outside the constructor parameters, so case-class equality, hashCode and copy
	 * ignore it.
	 */
	val id: Int = 0

	// Relation to Customer
	lazy val customer: ManyToOne[Customer] = UmSchema.customerToCustomerVmRules.right(this)

	lazy val vcServer: ManyToOne[VcServer] = UmSchema.vcServerToCustomerVmRules.right(this)

	/**
	 * Its arguments go through the same validation below.
	 */
	def this() = this(0, Some(0), RuleObjectType.Vm, RuleValueType.MoId, Some(""), RuleCreator.Web)

	// Input validation
	if (ValidRuleValueTypes.objectToValueMap(objectType.id) contains valueType.id) {
		if (vcServerId.isDefined && valueType != RuleValueType.MoId)
			throw new IllegalArgumentException("Value type \"%s\" must not have a vcServerId".format(valueType))

		if (!vcServerId.isDefined && valueType == RuleValueType.MoId)
			throw new IllegalArgumentException("Value type \"%s\" must have a vcServerId".format(valueType))

		// No value when we are talking to the whole vCenter, this sanity checks that as well.
		if (objectType != RuleObjectType.VCenter && !value.isDefined)
			throw new IllegalArgumentException("Object type \"%s\" must have a value".format(objectType))

		if (objectType == RuleObjectType.VCenter && value.isDefined)
			throw new IllegalArgumentException("Object type \"%s\" must not have a value".format(objectType))

	} else {
		throw new IllegalArgumentException("Object type \"%s\" must not have a value type of \"%s\"".format(objectType, valueType))
	}
}

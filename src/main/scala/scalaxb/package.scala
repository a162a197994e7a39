/**
 * The scalaxb runtime entry points that generated-style code calls: `fromXML` and `toXML`
 * (scalaxb's public API, with only the members this project uses; the formats they take are in
 * XMLFormat.scala).
 */
package object scalaxb {
  import scala.xml.{Elem, NamespaceBinding, Node, NodeSeq, Null}

  /** Reads an A from the element `seq`; throws ParserFailure where its content does not fit A. */
  def fromXML[A](seq: NodeSeq)(implicit format: XMLFormat[A]): A = format.reads(seq) match {
    case Right(a) => a
    case Left(message) => throw new ParserFailure(message)
  }

  /** Writes `obj` as an element labelled `elementLabel` in `namespace`, declaring `scope`. */
  def toXML[A](obj: A, namespace: Option[String], elementLabel: Option[String], scope: NamespaceBinding)
              (implicit format: XMLFormat[A]): NodeSeq =
    format.writes(obj, namespace, elementLabel, scope)

  private[scalaxb] def elem(namespace: Option[String], elementLabel: Option[String], scope: NamespaceBinding,
                            children: Node*): Elem =
    Elem(namespace.map(scope.getPrefix).orNull, elementLabel.getOrElse(sys.error("missing element label.")),
      Null, scope, true, children: _*)
}

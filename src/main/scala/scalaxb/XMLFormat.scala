package scalaxb

import scala.xml.{Elem, NamespaceBinding, Node, NodeSeq, Text}

/** Raised by fromXML where the XML does not match the type read. */
class ParserFailure(message: String) extends RuntimeException(message)

/** Reads a value from an element and writes a value as one. */
trait XMLFormat[A] {
  def reads(seq: NodeSeq): Either[String, A]
  def writes(obj: A, namespace: Option[String], elementLabel: Option[String], scope: NamespaceBinding): NodeSeq
}

/**
 * The format of an element of simple type: its text, parsed by `parse`; written as `toString`.
 * A text that `parse` rejects with an IllegalArgumentException is a parse failure.
 */
class SimpleFormat[A](parse: String => A) extends XMLFormat[A] {
  def reads(seq: NodeSeq): Either[String, A] =
    try Right(parse(seq.text)) catch { case e: IllegalArgumentException => Left(e.toString) }

  def writes(obj: A, namespace: Option[String], elementLabel: Option[String], scope: NamespaceBinding): NodeSeq =
    elem(namespace, elementLabel, scope, Text(obj.toString))
}

/**
 * The format of an element of complex type: the sequence of child elements `names`, in that
 * order, in no namespace. `read` builds the value from an ElemReader, which hands out the
 * children name by name; `writes` writes `values` (by default the case class's fields) under the
 * same names: an Option as an optional element, a Seq as a repeated one, any other value as an
 * element holding its `toString`.
 */
class ElemFormat[A <: Product](names: String*)(read: ElemReader => A) extends XMLFormat[A] {
  def values(obj: A): Seq[Any] = obj.productIterator.toSeq

  def reads(seq: NodeSeq): Either[String, A] = seq match {
    case node: Node =>
      try {
        val reader = new ElemReader(node, names)
        val obj = read(reader)
        reader.end()
        Right(obj)
      } catch { case e: ParserFailure => Left(s"<${node.label}>: ${e.getMessage}") }
    case _ => Left("reads failed: seq must be scala.xml.Node")
  }

  def writes(obj: A, namespace: Option[String], elementLabel: Option[String], scope: NamespaceBinding): NodeSeq = {
    val children = names.zip(values(obj)) flatMap { case (name, value) =>
      val items = value match {
        case o: Option[_] => o.toSeq
        case s: Seq[_] => s
        case v => Seq(v)
      }
      items.map(item => elem(None, Some(name), scope, Text(item.toString)))
    }
    elem(namespace, elementLabel, scope, children: _*)
  }
}

/** Takes the child elements of `node` in order, each call the ones named by the next of `names`. */
class ElemReader(node: Node, names: Seq[String]) {
  private[this] var rest: List[Node] = node.child.toList.collect { case e: Elem => e }
  private[this] val nextName = names.iterator

  def one[T: XMLFormat]: T = take[T](1, 1).head

  def opt[T: XMLFormat]: Option[T] = take[T](0, 1).headOption

  def many[T: XMLFormat]: Seq[T] = take[T](0, Int.MaxValue)

  /** Fails where elements are left over. */
  def end(): Unit = rest.headOption foreach { e => fail(s"unexpected element <${e.label}>") }

  private def take[T](min: Int, max: Int)(implicit format: XMLFormat[T]): Seq[T] = {
    val name = nextName.next()
    val (found, others) = rest.span(_.label == name)
    if (found.size < min) fail(s"element <$name> expected" + rest.headOption.fold("")(e => s", found <${e.label}>"))
    if (found.size > max) fail(s"element <$name> may occur once only")
    rest = others
    found.map(e => format.reads(e).fold(message => fail(s"<$name>: $message"), identity))
  }

  private def fail(message: String): Nothing = throw new ParserFailure(message)
}

/** The formats of the XML Schema simple types the entities hold. */
trait XMLStandardTypes {
  implicit lazy val __StringXMLFormat: XMLFormat[String] = new SimpleFormat[String](identity)
  implicit lazy val __IntXMLFormat: XMLFormat[Int] = new SimpleFormat[Int](_.trim.toInt)
  implicit lazy val __LongXMLFormat: XMLFormat[Long] = new SimpleFormat[Long](_.trim.toLong)
  implicit lazy val __BigIntXMLFormat: XMLFormat[BigInt] = new SimpleFormat[BigInt](s => BigInt(s.trim))
  implicit lazy val __BooleanXMLFormat: XMLFormat[Boolean] = new SimpleFormat[Boolean](_.trim match {
    case "true" | "1" => true
    case "false" | "0" => false
    case s => throw new IllegalArgumentException(s"not a boolean: $s")
  })
}

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import evdatix.ManagedObject;

/**
 * This emitter generates an XML representation of the EVDATIX API.
 */
public class XMLTypeInfoEmitter extends EvdatixEmitter
{
   /**
    * Constructor
    */
   XMLTypeInfoEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf);
      _filename = filename;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         DocumentBuilder builder = factory.newDocumentBuilder();
         _doc = builder.newDocument();
      } catch (ParserConfigurationException pce) {
         throw new RuntimeException("Parse configuration error: " +
                                    pce.getMessage());
      }
      // The "evdatix" root element is created here; managed objects are added beneath it.
      _curNode = _doc.createElement("evdatix");
      _doc.appendChild(_curNode);
      _nodeStack = new Stack<Node>();
      // The newline and the extra indent level put the first child on its own line, indented one
      // level.
      appendNewline();
      _indent++;
   }

   /**
    * Insert indentation text.
    */
   private void appendIndent()
   {
      StringBuilder sb = new StringBuilder();
      // Indentation is text nodes holding three spaces per level, since the transformer is not
      // asked to indent.
      for (int i = 0; i < _indent * 3; i++) {
         sb.append(" ");
      }
      Node textNode = _doc.createTextNode(sb.toString());
      _curNode.appendChild(textNode);
   }

   /**
    * Insert newline text.
    */
   private void appendNewline()
   {
      Node textNode = _doc.createTextNode("\n");
      _curNode.appendChild(textNode);
   }

   /**
    * Insert a tag.
    */
   private void beginTag(String name)
   {
      appendIndent();
      Node elemNode = _doc.createElement(name);
      _curNode.appendChild(elemNode);
      // The parent is pushed, so endTag can go back to it; beginTag and endTag calls must pair up
      // or pop throws EmptyStackException.
      _nodeStack.push(_curNode);
      _curNode = elemNode;
      appendNewline();
      _indent++;
   }

   /**
    * End a tag.
    */
   private void endTag()
   {
      _indent--;
      // The closing indentation goes inside the element before it is popped, so the end tag lines
      // up with its start tag.
      appendIndent();
      _curNode = _nodeStack.pop();
      // This newline goes into the parent, after the closed element.
      appendNewline();
   }

   /**
    * Insert a tag with a text value.
    */
   private void valueTag(String tagName, String value)
   {
      // The element holds only its text, so a value tag stays on one line.
      Node elemNode = _doc.createElement(tagName);
      Node textNode = _doc.createTextNode(value);
      elemNode.appendChild(textNode);
      appendIndent();
      _curNode.appendChild(elemNode);
      appendNewline();
   }

   /**
    * Generate the output
    */
   @Override
   public void emitObjects(ArrayList<EvdatixType.Object> objects)
   {
      for (EvdatixType.Object obj : objects) {
         processObject(obj);
      }
      try {
         TransformerFactory tranFactory = TransformerFactory.newInstance();
         Transformer aTransformer = tranFactory.newTransformer();
         Source src = new DOMSource(_doc);
         try (OutputStream os = new FileOutputStream(_filename)) {
            Result dest = new StreamResult(os);
            aTransformer.transform(src, dest);
         }
         // The stream is closed even if transform throws; every failure becomes a
         // RuntimeException.
      } catch (Exception e) {
         throw new RuntimeException("XML transform error: " + e.getMessage());
      }
   }

   /**
    * Generate the output for a top-level object and all its descendants.
    */
   private void processObject(EvdatixType.Object obj)
   {
      // Nested objects are processed before their container, so their XML comes first.
      for (EvdatixType.Object nestedObj : obj.getNestedList()) {
         processObject(nestedObj);
      }
      if (obj instanceof EvdatixType.ManagedObject) {
         processManagedObject((EvdatixType.ManagedObject)obj);
      }
   }

   /**
    * Generate the output for a top-level managed object.
    */
   private void processManagedObject(EvdatixType.ManagedObject mobj)
   {
      beginTag("managedObject");

      valueTag("name", mobj.getQualifiedEvdatixType());
      valueTag("wsdlName", mobj.getWsdlName());
      EvdatixType.ManagedObject base = (EvdatixType.ManagedObject)
         mobj.getBaseObject();
      // The root ManagedObject base is left out; only real intermediate bases are recorded.
      if ((base != null) &&
          !base.getQualifiedEvdatixType().equals(ManagedObject.class.getName())) {
         valueTag("base", base.getQualifiedEvdatixType());
      }

      for (EvdatixType.Property prop : mobj.getPropertyList()) {
         beginTag("property");
         valueTag("name", prop.getName());
         valueTag("wsdlName", prop.getWsdlName());
         String privId = prop.getPrivilegeId();
         // Properties without a privilege id get "System.Read".
         if (null == privId)
            privId = "System.Read";
         valueTag("privilege", privId);
         endTag();
      }

      endTag();
   }

   /**
    * The name of the output file
    */
   private final String _filename;
   /**
    * The XML document
    */
   private Document _doc;
   /**
    * The stack of open nodes
    */
   private Stack<Node> _nodeStack;
   /**
    * The currently open node
    */
   private Node _curNode;
   /**
    * The current indentation level
    */
   private int _indent = 0;
}

/**
 * Emits the JavaScript type module (-Ajs=<file>): the same AddVersion, AddVersionParent and
 * CreateDataType/CreateManagedType/CreateEnumType calls as the Python module, for a VmomiSupport
 * module in JavaScript. It walks the model as PythonStubEmitter does and turns each line it emits
 * into JavaScript: Python tuples become arrays, None becomes null, the imports become requires.
 */
public class JavaScriptStubEmitter extends PythonStubEmitter
{
   JavaScriptStubEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf, filename, false);
   }

   @Override
   protected void emitLine(String s)
   {
      super.emitLine(toJavaScript(s));
   }

   /**
    * One line of the Python module in JavaScript.
    */
   static String toJavaScript(String line)
   {
      if (line.startsWith("#")) {
         return "//" + line.substring(1);
      }
      if (line.startsWith("from .")) {
         int imp = line.indexOf(" import ");
         return "const { " + line.substring(imp + 8) + " } = require(\"./"
            + line.substring(6, imp) + "\");";
      }
      StringBuilder js = new StringBuilder();
      int depth = 0;
      boolean quoted = false;
      for (int i = 0; i < line.length(); i++) {
         char c = line.charAt(i);
         if (c == '"') {
            quoted = !quoted;
         } else if (!quoted && c == '(') {
            // The call's own parenthesis stays; the tuples inside it become arrays.
            c = (depth++ == 0) ? '(' : '[';
         } else if (!quoted && c == ')') {
            c = (--depth == 0) ? ')' : ']';
         } else if (!quoted && line.startsWith("None", i)) {
            js.append("null");
            i += 3;
            continue;
         }
         js.append(c);
      }
      return line.endsWith(")") ? js.append(';').toString() : js.toString();
   }
}

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import evdatix.DataObject;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.RuntimeFault;

/**
 * EVDATIX source code emitter abstract class
 */
public abstract class EvdatixEmitter
{
   /**
    * Constructor
    */
   EvdatixEmitter(EvdatixApf evdatixApf, String filename)
   {
      this(evdatixApf);
      beginFile(filename);
   }

   EvdatixEmitter(EvdatixApf evdatixApf)
   {
      _evdatixApf = evdatixApf;
      _env = _evdatixApf.getApfEnvironment();
      _serviceUtil = _evdatixApf.getServiceUtil();
      _emitterOptions = _evdatixApf.getEmitterOptions(getClass());

      _eol = "\n";

      _filer = _env.getFiler();
   }

   /**
    * Does this emitter require the service object? Capability flag.
    * Defaults to false.
    */
   public boolean isBindingEmitter()
   {
      return false;
   }

  /**
   * Is this emitter dependent on the components of the service they are
   * emitting (e.g. managed objects, faults, etc)? Capability flag.  Defaults
   * to false.
   */
  public boolean nonDynamicEmitter()
  {
    return false;
  }

   /**
    * Process emitter specific options. Override for
    * non-obviousness. Default does nothing. ;-)
    */
   public void processOptions()
   {
   }

   /**
    * Set flag to hide @evdatix internal type declarations or not.
    * Defaults to true.
    */
   public void setHideInternalDecls(boolean b)
   {
      _hideInternalDecls = b;
   }

   /**
    * Are @evdatix internal type declarations currently hidden?
    */
   public boolean hideInternalDecls()
   {
      return _hideInternalDecls;
   }

   /**
    * Set flag to hide undocumented element declarations or not.
    * Defaults to true.
    */
   public void setHideUndocumentedDecls(boolean b)
   {
      _hideUndocumentedDecls = b;
   }

   /**
    * Are undocumented elements declarations currently hidden?
    */
   public boolean hideUndocumentedDecls()
   {
      return _hideUndocumentedDecls;
   }

   /**
    * Verify that a (default method) will be generated
    */
   public boolean shouldGenerateFor(EvdatixType.Object obj,
                                    EvdatixType.Method evdatixMethod)
   {
     if (obj != null) {
       try {
         TypeDeclaration decl = obj.getTypeDeclaration();
         if (decl != null) {
           Collection<? extends MethodDeclaration> methods = decl.getMethods();
           MethodDeclaration found = null;
           for (MethodDeclaration nextMethod : methods) {
             if (nextMethod.getSimpleName().equals(evdatixMethod.getName())) {
               // Overloads with the same name are ambiguous, so this throws instead of picking
               // one; the catch below rethrows it on purpose.
               if (found != null) {
                 throw new IllegalStateException(
                    String.format("Found multiple methods matching %1$s.%2$s",
                                  obj.getQualifiedEvdatixType(),
                                  evdatixMethod.getName()));
               } else {
                 found = nextMethod;
               }
             }
           }
           if (found != null)
             return shouldEmit(found, decl);
         }
       }
       catch (IllegalStateException e) {
         // Rethrow the exception.
         throw e;
       }
       catch (Exception e) {
         // Ignore other exceptions.
       }
     }
     System.out.println(String.format("WARNING: Unable to find method " +
                                      "matching %1$s.%2$s",
                                      obj != null ? obj.getQualifiedEvdatixType() : null,
                                      evdatixMethod.getName()));
     return false;
   }

   /**
    * Verify that a (default)property will be generated
    */
   public boolean shouldGenerateFor(EvdatixType.Object obj,
                                    EvdatixType.Property property)
   {
     try {
       // A null obj throws NullPointerException outside the try, in shouldGenerateFor(obj) at the
       // end.
       TypeDeclaration decl = obj.getTypeDeclaration();
       if (decl != null) {
         Collection<? extends MethodDeclaration> methods = decl.getMethods();
         for (MethodDeclaration method : methods) {
           // XXX: this should generate an error on ambiguous methods
           if ((method.getParameters().size() == 0) &&
               method.getSimpleName().equals(property.getName()))
             return shouldEmit(method, decl);
         }
       }
     }
     catch (Exception e) {
       // Fall back to the object-level check.
     }
     // When no getter matches, or any exception occurs, the answer comes from the object's own
     // declaration.
     return shouldGenerateFor(obj);
   }

   /**
    * Verify that a object parameter will be generated when there is a
    * runtime version dependency (e.g. the argument to a property set method).
    */
   public boolean shouldGenerateFor(EvdatixType.Parameter param)
   {
      /*
       * If there is not explicit version requirement, return true. XXX:
       * without removal versions this check is sufficient.
       */
      if (param.getVersion() == null)
         return true;

      /*
       * Otherwise, the version of the type must be an ancestor of the
       * target.
       */
      return VersionUtil.isAncestor(VersionUtil.getTargetVersion(),
                                    param.getVersion());
   }

   /**
    * Is a generator for and EVDATIX type or one of the elements of the
    * type? The default can be tweaked with the hide flags on this
    * emitter.
    */
   public boolean shouldGenerateFor(EvdatixType.Object obj)
   {
      TypeDeclaration decl = obj.getTypeDeclaration();
      return shouldEmit(decl, decl);
   }

   /**
     * Should the declaration d be emitted given the current emitter settings?
     *
     * @param d is the Declaration that might be emitted.
     * @param context is declaration where this declaration is being emitted.
     */
   //XXX convert calls to static calls and make non-public?
   boolean shouldEmit(Declaration d, TypeDeclaration context)
   {
      return EmitterUtils.shouldEmit(
         d, context, _evdatixApf,
         _hideInternalDecls, _hideUndocumentedDecls);
   }
   /**
    * Begin emitting a source file
    *
    * <p>
    * Until end source file is called we accumulate output into a
    * string buffer.
    */
   protected void beginFile(String filename)
   {
      // Only one file can be open at a time; nesting calls without endFile is refused.
      if (_filename != null || _buffer != null) {
         throw new RuntimeException("beginFile called twice without " +
                                    "endFile");
      }
      // Each file starts at indent zero at the start of a line, with a gap assumed, so emitGap
      // emits no leading blank line.
      _indent = 0;
      _filename = filename;
      _buffer = new StringBuilder();
      _newline = true;
      _gap = true;
   }

   /**
    * Append to an existing source file (for incremental binary compat
    * changes).
    *
    * @return True if the file existed, false otherwise.
    */
   protected boolean appendFile(String filename)
   {
      beginFile(filename);
      try {
         File file = new File(filename);
         // A missing file has length 0, so appending to it starts from an empty buffer. The file
         // stays open, so the caller still has to call endFile.
         int size = (int) file.length();
         if (size == 0)
            return false;

         char[] data = new char[size];
         FileReader reader = new FileReader(file);
         // A single read call may return fewer than size chars, so reading repeats until end of
         // file and only the chars actually read are appended.
         int n;
         while ((n = reader.read(data, 0, size)) > 0)
            _buffer.append(data, 0, n);
         reader.close();
         return true;
      } catch (IOException e) {
         throw new RuntimeException("While appending " + filename + ": "
                                    + e.toString());
      }
   }

   /**
    * End emitting a source file
    *
    * <p>
    * Until end source file is called we accumulate output into a
    * string buffer.
    */
   protected void endFile()
   {
      if (_filename == null || _buffer == null) {
         throw new RuntimeException("endFile called without beginFile");
      }

      boolean unchanged = false;
      String buffer = _buffer.toString();
      File file = new File(_filename);
      int size = (int) file.length();
      // The disk contents are compared only when the lengths match. Unchanged files are not
      // rewritten, so their timestamps stay the same. The file's length is in bytes, the buffer's
      // in chars, so non-ASCII content always counts as changed.
      if (size == _buffer.length()) {
         try {
            FileReader reader = new FileReader(file);
            char[] data = new char[size];
            reader.read(data, 0, size);
            reader.close();
            String contents = new String(data);
            if (contents.equals(buffer))
               unchanged = true;
         } catch (IOException e) {
            System.err.println("Couldn't read source file " + _filename
                               + " -- assuming changed");
         }
      }

      if (!unchanged) {
         PrintWriter writer = _evdatixApf.createTextFile(file);
         writer.print(buffer);
         writer.close();
      }

      // Clearing both fields allows the next beginFile call.
      _buffer = null;
      _filename = null;
   }

   /**
    * Look for a string in the currently buffered text
    */
   boolean emittedTextContains(String s)
   {
      // Throws NullPointerException when no file is open.
      return _buffer.toString().contains(s);
   }

   /**
    * Increment indent level
    */
   protected void indent()
   {
      _indent++;
   }

   /**
    * Increment indent level
    */
   protected void indent(String s)
   {
      emitLine(s);
      _indent++;
   }

   /**
    * Decrement indent level
    */
   protected void unindent()
   {
      _indent--;
   }

   /**
    * Decrement indent level
    */
   protected void unindent(String s)
   {
      _indent--;
      emitLine(s);
   }

   /**
    * Generate indents if we're at the beginning of a line
    */
   private void doIndent()
   {
      if (_newline) {
         int indent = _indent;
         // Each level is three spaces; a negative level adds nothing.
         while (--indent >= 0)
            _buffer.append("   ");
         _newline = false;
      }
   }

   /**
    * Generate a proper end of line.
    */
   private void endLine()
   {
      // _gap is true only if this line was empty, meaning two newlines in a row; emitGap uses this
      // to avoid stacking blank lines.
      _gap = _newline;
      _buffer.append(_eol);
      _newline = true;
   }

   /**
    * Add an entire line to the output buffer, ensuring a newline at the end.
    *
    * @param s the line to add
    */
   private void format(String s)
   {
      doIndent();
      _buffer.append(s);
      endLine();
   }

   /**
    * Add the specified string to the output buffer.  If it contains multiple
    * lines, indent each line separately.
    *
    * @param s the text to add
    */
   private void formatLines(String s)
   {
      // split takes a regex; "\n" matches itself, and trailing empty lines are dropped.
      String[] lines = s.split(_eol);
      for (String line : lines) {
         format(line);
      }
   }

   /**
    * Emit a blank line as a placeholder
    */
   protected void emitGap()
   {
      // Adds a blank line only when the previous line was not already blank.
      if (!_gap)
         endLine();
   }

   /**
    * End a line
    */
   protected void emitLine()
   {
      endLine();
   }

   /**
    * Emit a string ending in a newline.
    */
   protected void emitLine(String s)
   {
      emitPartial(s);
      endLine();
   }

   /**
    * Emit some (possibly null) strings ending in a newline.
    */
   protected void emitLine(String... strs)
   {
      emitPartial(strs);
      endLine();
   }

   /**
    * Emit a string.
    */
   protected void emitPartial(String s)
   {
      doIndent();
      _buffer.append(s);
   }

   /**
    * Emit some (possibly null) strings.
    */
   protected void emitPartial(String... strs)
   {
      // Null elements inside the array are appended as the text "null".
      if (strs != null) {
         doIndent();
         for (String s : strs) {
            _buffer.append(s);
         }
      }
   }

   /**
    * Emit a list of tokens.
    */
   protected void emitList(ArrayList<String> list, String sep, boolean endLine)
   {
      boolean first = true;
      for (String elt : list) {
         if (!first)
            emitPartial(sep);
         emitPartial(elt);
         // With endLine true each element goes on its own line, and the separator starts the
         // following line.
         if (endLine)
            emitLine();
         first = false;
      }
   }

   /**
    * Capitalize a string.
    */
   protected static String capitalize(String s)
   {
      if ((s == null) || s.isEmpty())
         return s;

      return s.substring(0, 1).toUpperCase(java.util.Locale.ROOT) + s.substring(1);
   }

   /**
    * Quote a string
    */
   protected static String qq(String s)
   {
      return "\"" + s + "\"";
   }

   /**
    * Quote a string using angle brackets.
    */
   protected static String qb(String s)
   {
      return "<" + s + ">";
   }

   /**
    * Join a list by a string.
    */
   protected static String join(Collection<?> list, String sep)
   {
      StringBuilder sbuf = new StringBuilder();
      boolean first = true;
      for (Object elt : list) {
         if (!first)
            sbuf.append(sep);
         sbuf.append(elt);
         first = false;
      }
      return sbuf.toString();
   }

   /**
    * Join a list by a string.
    */
   protected static String join(Collection<?> list)
   {
      return join(list, ", ");
   }

   /**
    * Get current output file name - mostly useful for error messages.
    */
   protected String getFilename()
   {
      return _filename;
   }

   /**
    * Get the line separator preferred by the emitter
    */
   protected String getLineSeparator()
   {
      return _eol;
   }

   /**
    * Emit code from the list of EvdatixType Objects parsed by the APF.
    * This is the interface to the rest of the emitter system.
    */
   public abstract void emitObjects(ArrayList<EvdatixType.Object> objects);

   /**
    * Insert a version keeping the list in sorted order.
    * XXX: Much more to do here with respect to interpreting version
    * ordinals vs (eventually) separately tracked version ids.
    * or even doing more with package names/ids etc.
    */
   protected void insertVersion(ArrayList<Version> list, Version version)
   {
      boolean found = false;
      // This is an n^2 insert, but doesn't really matter much for a
      // small fixed set of items - we get sorted for insert.
      for (int i = 0; i < list.size(); i++) {
         Version vPos = list.get(i);
         // The check is by identity, so an instance already in the list is not added twice.
         if (vPos == version) {
            found = true;
            break;
         } else if (VersionUtil.isAncestor(vPos, version)) {
            list.add(i, version);
            found = true;
            break;
         }
      }

      if (!found)
         list.add(version);
   }

   /** A task method returns the task type where -Atask-return-type names one. */
   protected static EvdatixType resultType(EvdatixType.Method method)
   {
      return method.isTask() && EvdatixType.Method.taskReturnType() != null ?
         EvdatixType.Method.taskReturnType() : method.getReturnType();
   }

   /**
    * Is an object a built-in? I.e. one of the 4
    * built-in base types.
    */
   protected static boolean isBuiltin(EvdatixType.Object obj)
   {
      return _builtins.contains(obj.getQualifiedEvdatixType());
   }
   protected static HashSet<String> _builtins =
      new HashSet<String>();
   static {_builtins.add(MethodFault.class.getName());
           _builtins.add(RuntimeFault.class.getName());
           _builtins.add(DataObject.class.getName());
           _builtins.add(ManagedObject.class.getName());}

   /* The EVDATIX APF engine. */
   protected final EvdatixApf _evdatixApf;
   /* The original environment */
   protected final AnnotationProcessorEnvironment _env;
   /* The ServiceUtil object for emitter use. */
   protected final ServiceUtil _serviceUtil;
   /* Emitter-specific options specified on the command line */
   protected final Map<String, String> _emitterOptions;

   /* Preferred end-of-line terminator */
   private final String _eol;
   /* File handler for generated sources */
   private final Filer _filer;
   /** Should we suppress @vmodlinternal or not? */
   private boolean _hideInternalDecls = true;
   /** Should we suppress undocumented declarations */
   private boolean _hideUndocumentedDecls = true;
   /** Current indentation level relative to top of file */
   private int _indent = 0;
   /** Target file name */
   private String _filename = null;
   /** Accumulated output */
   private StringBuilder _buffer = null;
   /** Are we at a newline awaiting indentation? */
   private boolean _newline = true;
   /** Flag in case a blank line needs emission. */
   private boolean _gap = true;
}

import java.io.File;

/**
 * Emits the C header of the privileges (-Aprivheader=<file>): as CppPrivilegeEmitter does for
 * C++, once the model's privilege references check out against the definitions that
 * -Aprivheader-xml names. It holds a string macro per
 * defined privilege, and a table of the privileges with their group and whether they are checked
 * on the parent entity, ended by a NULL entry.
 */
public class GObjectPrivilegeEmitter extends CppPrivilegeEmitter
{
   GObjectPrivilegeEmitter(EvdatixApf evdatixApf, String filename)
   {
      super(evdatixApf, filename);
   }

   @Override
   public void emitPrivileges()
   {
      String guard = new File(getFilename()).getName().toUpperCase(java.util.Locale.ROOT).replaceAll("[^A-Z0-9]", "_");
      emitLine("/******* AUTOMATICALLY GENERATED CODE - DO NOT EDIT *******/");
      emitLine("#ifndef " + guard);
      emitLine("#define " + guard);
      emitLine();
      emitLine("#include <glib.h>");
      emitLine();
      emitLine("G_BEGIN_DECLS");
      emitLine();
      for (Privilege priv : _privList) {
         emitLine("#define " + macro(priv) + " " + qq(priv.GetId()));
      }
      emitLine();
      emitLine("typedef struct {");
      emitLine("   const gchar *priv_id;");
      emitLine("   const gchar *group_id;");
      emitLine("   gboolean is_on_parent;");
      emitLine("} VimPrivilegeEntry;");
      emitLine();
      emitLine("static const VimPrivilegeEntry vim_privileges[] = {");
      for (Privilege priv : _privList) {
         emitLine("   { " + macro(priv) + ", " + qq(priv.GetGroupId()) + ", "
                  + (priv.IsOnParent() ? "TRUE" : "FALSE") + " },");
      }
      emitLine("   { NULL, NULL, FALSE }");
      emitLine("};");
      emitLine();
      emitLine("G_END_DECLS");
      emitLine();
      emitLine("#endif /* " + guard + " */");
   }

   private static String macro(Privilege priv)
   {
      return "VIM_PRIV_" + priv.GetId().toUpperCase(java.util.Locale.ROOT).replace('.', '_');
   }
}

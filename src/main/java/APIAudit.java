/**
 * Maps an optional API auditing option to a mode: null gives NOTSET, exactly "internal" or
 * "deprecated" (case-sensitive) select those modes, and any other string throws
 * IllegalArgumentException.
 */
public enum APIAudit
{
   NOTSET,
   INTERNAL,
   DEPRECATED;

   public static APIAudit initAPIAuditing(String apiaudit)
   {
      APIAudit apia = NOTSET;
      if (apiaudit == null) {
        apia = NOTSET;
      } else if (apiaudit.equals("internal")) {
        apia = INTERNAL;
      } else if (apiaudit.equals("deprecated")) {
        apia = DEPRECATED;
      } else
       throw new IllegalArgumentException("Unsupported API auditing type: " + apiaudit);
      return apia;
   }
}

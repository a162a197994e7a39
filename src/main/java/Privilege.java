/**
 * One privilege definition: its id ("<group>.<leaf>"), the id of the group that holds it, and
 * whether it is checked on the parent of the entity instead of the entity itself.
 */
public class Privilege
{
   private final String _id;
   private final String _groupId;
   private final boolean _isOnParent;

   Privilege(String id, String groupId, boolean isOnParent)
   {
      _id = id;
      _groupId = groupId;
      _isOnParent = isOnParent;
   }

   public String GetId()
   {
      return _id;
   }

   public String GetGroupId()
   {
      return _groupId;
   }

   public boolean IsOnParent()
   {
      return _isOnParent;
   }
}

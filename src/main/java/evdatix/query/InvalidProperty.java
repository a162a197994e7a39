package evdatix.query;

import evdatix.MethodFault;
import evdatix.PropertyPath;

/**
 * A property specified in a request is not valid.
 */
public class InvalidProperty extends MethodFault {
   /**
    * The path to the invalid property.
    */
   public PropertyPath name;
}

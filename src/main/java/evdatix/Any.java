package evdatix;

/**
 * Non-instantiable type that represents any type.
 *
 */
public final class Any  {
   
}

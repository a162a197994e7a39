/*
 * Declares an empty public class with no fields, methods or annotations.
 */
package evdatix;

public class DataObject {}

package evdatix;

/**
 * Marks a method contract as executable in any service state.
 * <p>
 * This annotation is the opposite of the runtimeData and wait annotations;
 * not declaring any of these three annotations is the same as declaring this
 * one alone.
 * <p>
 * This annotation is intended for rare operations which are possibly expected
 * to complete promptly in all cases, such as rebooting during POST in order
 * to reset to factory defaults. Use carefully.
 *
 */
public @interface ready {}

package arguments;

/**
 * Base of the marker types that name the arguments an accessibility action takes.
 */
public abstract class ActionArguments {
}

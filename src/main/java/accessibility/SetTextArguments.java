/*
 * Abstract ActionArguments subtype used as the arguments class for the set-text action.
 */
package accessibility;

import arguments.ActionArguments;

public abstract class SetTextArguments extends ActionArguments {
}

/*
 * Abstract ActionArguments subtype used as the arguments class for the set-selection action.
 */
package accessibility;

import arguments.ActionArguments;

public abstract class SetSelectionArguments extends ActionArguments {
}

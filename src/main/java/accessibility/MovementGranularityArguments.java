/*
 * Abstract ActionArguments subtype used as the arguments class for movement-granularity navigation
 * actions.
 */
package accessibility;

import arguments.ActionArguments;

public abstract class MovementGranularityArguments extends ActionArguments {
}

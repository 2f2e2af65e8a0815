/*
 * Abstract ActionArguments subtype used as the arguments class for next and previous HTML element
 * actions.
 */
package accessibility;

import arguments.ActionArguments;

public abstract class HtmlElementArguments extends ActionArguments {
}

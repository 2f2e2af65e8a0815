/*
 * Wraps Android accessibility actions so each instance carries an action id plus a platform
 * AccessibilityNodeInfo.AccessibilityAction object. The static block builds one instance per known
 * action when the class first loads, and keeps the four scroll actions in public fields. Actions
 * that arrived in later API levels are gated on Build.VERSION.SDK_INT. equals, hashCode and
 * toString all work from the wrapped platform action, so two wrappers are interchangeable when
 * their platform actions are equal.
 */
package accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;

public final class AccessibilityActionCompat {
    /**
     * Created once during class initialisation and shared by every caller; set to a fresh
     * AccessibilityActionCompat for the platform's scroll-forward bit.
     */
    public static final AccessibilityActionCompat ACTION_SCROLL_FORWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_BACKWARD;
    public static final AccessibilityActionCompat ACTION_SCROLL_UP;
    public static final AccessibilityActionCompat ACTION_SCROLL_DOWN;
    /**
     * Either a legacy AccessibilityNodeInfo ACTION_ bit (the first group in the static block) or a
     * framework resource id such as android.R.id.accessibilityActionScrollUp (the later group).
     */
    public final int actionId;
    /**
     * Never null after construction, because the constructor substitutes a built platform action
     * when it is given none; typed Object, but toString casts it to
     * AccessibilityNodeInfo.AccessibilityAction.
     */
    public final Object action;

    static {
        // Each constructor call here runs the null-action branch, which builds a label-less
        // platform action from the legacy ACTION_ id.
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_FOCUS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_FOCUS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SELECT, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_SELECTION, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLICK, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_LONG_CLICK, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, MovementGranularityArguments.class);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, MovementGranularityArguments.class);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_NEXT_HTML_ELEMENT, HtmlElementArguments.class);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PREVIOUS_HTML_ELEMENT, HtmlElementArguments.class);
        // Only these two and the vertical scrolls below are kept in fields.
        ACTION_SCROLL_FORWARD = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
        ACTION_SCROLL_BACKWARD = new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COPY, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_PASTE, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_CUT, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_SELECTION, SetSelectionArguments.class);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_EXPAND, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_COLLAPSE, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_DISMISS, null);
        new AccessibilityActionCompat(null, AccessibilityNodeInfo.ACTION_SET_TEXT, SetTextArguments.class);
        // Read once so every version gate below compares against the same value.
        int sdkInt = Build.VERSION.SDK_INT;
        // From here on, predefined platform action objects are passed in, and actionId holds the
        // matching framework resource id instead of a legacy bit.
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN, android.R.id.accessibilityActionShowOnScreen, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION, android.R.id.accessibilityActionScrollToPosition, ScrollToPositionArguments.class);
        ACTION_SCROLL_UP = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP, android.R.id.accessibilityActionScrollUp, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT, android.R.id.accessibilityActionScrollLeft, null);
        ACTION_SCROLL_DOWN = new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN, android.R.id.accessibilityActionScrollDown, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT, android.R.id.accessibilityActionScrollRight, null);
        // Below API 29 the ternary yields null and never touches the newer constant. For example,
        // on API 28 the constructor then builds new
        // AccessibilityAction(android.R.id.accessibilityActionPageUp, null), which has no label.
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_UP : null, android.R.id.accessibilityActionPageUp, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_DOWN : null, android.R.id.accessibilityActionPageDown, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_LEFT : null, android.R.id.accessibilityActionPageLeft, null);
        new AccessibilityActionCompat(sdkInt >= 29 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PAGE_RIGHT : null, android.R.id.accessibilityActionPageRight, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CONTEXT_CLICK, android.R.id.accessibilityActionContextClick, null);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS, android.R.id.accessibilityActionSetProgress, SetProgressArguments.class);
        new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_MOVE_WINDOW, android.R.id.accessibilityActionMoveWindow, MoveWindowArguments.class);
        new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TOOLTIP : null, android.R.id.accessibilityActionShowTooltip, null);
        new AccessibilityActionCompat(sdkInt >= 28 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_HIDE_TOOLTIP : null, android.R.id.accessibilityActionHideTooltip, null);
        new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_PRESS_AND_HOLD : null, android.R.id.accessibilityActionPressAndHold, null);
        new AccessibilityActionCompat(sdkInt >= 30 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER : null, android.R.id.accessibilityActionImeEnter, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_START : null, android.R.id.accessibilityActionDragStart, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_DROP : null, android.R.id.accessibilityActionDragDrop, null);
        new AccessibilityActionCompat(sdkInt >= 32 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_DRAG_CANCEL : null, android.R.id.accessibilityActionDragCancel, null);
        new AccessibilityActionCompat(sdkInt >= 33 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_TEXT_SUGGESTIONS : null, android.R.id.accessibilityActionShowTextSuggestions, null);
        new AccessibilityActionCompat(sdkInt >= 34 ? AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION : null, android.R.id.accessibilityActionScrollInDirection, null);
    }

    /**
     * A non-null action is stored as given; a null one is replaced by a platform action built from
     * actionId with no label.
     */
    public AccessibilityActionCompat(Object action, int actionId, Class argumentsClass) {
        this.actionId = actionId;
        if (action == null) {
            action = new AccessibilityNodeInfo.AccessibilityAction(actionId, null);
        }
        this.action = action;
    }

    /**
     * Equality depends only on the wrapped action objects; actionId is not compared.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof AccessibilityActionCompat) {
            Object ownAction = this.action;
            Object otherAction = ((AccessibilityActionCompat) other).action;
            return ownAction == null ? otherAction == null : ownAction.equals(otherAction);
        }
        return false;
    }

    /**
     * Kept consistent with equals by hashing the same wrapped action, with 0 as the null fallback.
     */
    @Override
    public final int hashCode() {
        Object action = this.action;
        if (action != null) {
            return action.hashCode();
        }
        return 0;
    }

    /**
     * Produces "AccessibilityActionCompat: " followed by a symbolic name for actionId, or by the
     * action's label when no symbolic name is known.
     */
    @Override
    public final String toString() {
        String name = NodeInfoWrapper.actionSymbolicName(this.actionId);
        // Only when the lookup yields "ACTION_UNKNOWN" and the platform action has a label does
        // the label replace the name; otherwise "ACTION_UNKNOWN" is printed.
        if (name.equals("ACTION_UNKNOWN") && ((AccessibilityNodeInfo.AccessibilityAction) this.action).getLabel() != null) {
            name = ((AccessibilityNodeInfo.AccessibilityAction) this.action).getLabel().toString();
        }
        StringBuilder sb = new StringBuilder("AccessibilityActionCompat: ");
        sb.append(name);
        return sb.toString();
    }
}

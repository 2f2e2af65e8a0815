/*
 * Checks AccessibilityActionCompat under Robolectric, which supplies the platform
 * AccessibilityAction class. The tests cover how toString names an action: by a known constant
 * name when the id matches one, else by the wrapped platform action's label, else ACTION_UNKNOWN.
 * They also check that equality and hash code follow the wrapped platform action.
 */
package accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityActionCompatTest {
    @Test
    public void toStringNamesBitAndResourceIdActions() {
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_FORWARD", AccessibilityActionCompat.ACTION_SCROLL_FORWARD.toString());
        // With no platform action at all, the bare id 2097152 must still be named ACTION_SET_TEXT.
        assertEquals("AccessibilityActionCompat: ACTION_SET_TEXT", new AccessibilityActionCompat(null, 2097152, null).toString());
        assertEquals("AccessibilityActionCompat: ACTION_SCROLL_UP", AccessibilityActionCompat.ACTION_SCROLL_UP.toString());
    }

    @Test
    public void unknownIdFallsBackToLabelThenToUnknown() {
        // This id matches no named action, so the label of the wrapped platform action is used.
        assertEquals("AccessibilityActionCompat: Sing along",
                new AccessibilityActionCompat(new AccessibilityAction(0x7f0a0001, "Sing along"), 0x7f0a0001, null).toString());
        // With no platform action there is no label either, so the last fallback is taken.
        assertEquals("AccessibilityActionCompat: ACTION_UNKNOWN", new AccessibilityActionCompat(null, 0x7f0a0002, null).toString());
    }

    @Test
    public void equalityFollowsThePlatformActionOnly() {
        // Whatever the id argument, equality and hash must follow the wrapped platform
        // ACTION_SCROLL_UP.
        AccessibilityActionCompat up = new AccessibilityActionCompat(AccessibilityAction.ACTION_SCROLL_UP, 1, null);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_UP, up);
        assertEquals(AccessibilityActionCompat.ACTION_SCROLL_UP.hashCode(), up.hashCode());
        assertNotEquals(AccessibilityActionCompat.ACTION_SCROLL_UP, AccessibilityActionCompat.ACTION_SCROLL_DOWN);
    }
}

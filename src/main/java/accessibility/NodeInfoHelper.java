/*
 * Static pass-through helpers that read and write newer AccessibilityNodeInfo properties: window
 * bounds, container title, initial-focus request, data sensitivity, app-process querying, and the
 * minimum gap between content changes. Each method forwards directly to the node with no version
 * check, so callers must only reach them on API levels that define these methods. The only
 * conversion happens in the content-change interval, which is exposed as plain milliseconds.
 */
package accessibility;

import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;

public abstract class NodeInfoHelper {
    /**
     * Writes into the caller's Rect instead of returning a new one.
     */
    public static void getBoundsInWindow(AccessibilityNodeInfo accessibilityNodeInfo, Rect rect) {
        accessibilityNodeInfo.getBoundsInWindow(rect);
    }

    public static CharSequence getContainerTitle(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getContainerTitle();
    }

    /**
     * Duration.toMillis drops any sub-millisecond part; for example, 1.5 ms becomes 1.
     */
    public static long getMinDurationBetweenContentChangesMillis(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getMinDurationBetweenContentChanges().toMillis();
    }

    public static boolean hasRequestInitialAccessibilityFocus(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.hasRequestInitialAccessibilityFocus();
    }

    public static boolean isAccessibilityDataSensitive(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isAccessibilityDataSensitive();
    }

    public static void setAccessibilityDataSensitive(AccessibilityNodeInfo accessibilityNodeInfo, boolean sensitive) {
        accessibilityNodeInfo.setAccessibilityDataSensitive(sensitive);
    }

    public static void setBoundsInWindow(AccessibilityNodeInfo accessibilityNodeInfo, Rect rect) {
        accessibilityNodeInfo.setBoundsInWindow(rect);
    }

    public static void setContainerTitle(AccessibilityNodeInfo accessibilityNodeInfo, CharSequence charSequence) {
        accessibilityNodeInfo.setContainerTitle(charSequence);
    }

    /**
     * Pairs with the getter above. A value of 250 becomes Duration.ofMillis(250), and reading it
     * back returns 250.
     */
    public static void setMinDurationBetweenContentChanges(AccessibilityNodeInfo accessibilityNodeInfo, long millis) {
        accessibilityNodeInfo.setMinDurationBetweenContentChanges(Duration.ofMillis(millis));
    }

    public static void setQueryFromAppProcessEnabled(AccessibilityNodeInfo accessibilityNodeInfo, View view, boolean enabled) {
        accessibilityNodeInfo.setQueryFromAppProcessEnabled(view, enabled);
    }

    public static void setRequestInitialAccessibilityFocus(AccessibilityNodeInfo accessibilityNodeInfo, boolean requestFocus) {
        accessibilityNodeInfo.setRequestInitialAccessibilityFocus(requestFocus);
    }
}

/*
 * Static helpers that obtain platform collection-item and range info objects, and read a node's
 * extras bundle.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

public abstract class AccessibilityInfoFactory {
    public static CollectionItemInfoWrapper obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean heading) {
        return new CollectionItemInfoWrapper(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, heading));
    }

    /**
     * Returned as a bare Object, unlike collection item info, which comes back inside a wrapper.
     */
    public static Object obtainRangeInfo(int type, float min, float max, float current) {
        return AccessibilityNodeInfo.RangeInfo.obtain(type, min, max, current);
    }

    public static Bundle getExtras(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getExtras();
    }
}

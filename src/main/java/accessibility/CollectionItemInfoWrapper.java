package accessibility;

/**
 * Holds a platform AccessibilityNodeInfo.CollectionItemInfo, untyped like the range info.
 */
public final class CollectionItemInfoWrapper {
    public final Object info;

    public CollectionItemInfoWrapper(Object info) {
        this.info = info;
    }
}

/*
 * Depth-first search through a view tree that collects every view of the requested type.
 */
package util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewUtils {
    /**
     * The views of the given type below the group, nested ones included, in layout order.
     */
    public static <T> List<T> findChildren(ViewGroup group, Class<T> type) {
        List<T> result = new ArrayList<>();
        // Visits children in index order and finishes each subtree before moving to the next
        // sibling.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                result.add(type.cast(child));
            } else if (child instanceof ViewGroup) {
                result.addAll(findChildren((ViewGroup) child, type));
            }
        }
        return result;
    }
}

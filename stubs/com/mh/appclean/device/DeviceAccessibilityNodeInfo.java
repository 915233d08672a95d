/*
 * Stand-in device: the accessibility framework's text search, which finds nothing in Robolectric
 * for a node tree built outside a live window. It returns the node and its descendants whose text
 * or content description contains the query, ignoring case, depth first.
 */
package com.mh.appclean.device;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(AccessibilityNodeInfo.class)
public class DeviceAccessibilityNodeInfo extends ShadowAccessibilityNodeInfo {
    @RealObject
    private AccessibilityNodeInfo realNode;

    @Implementation
    protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        collect(realNode, text.toLowerCase(Locale.ROOT), found);
        return found;
    }

    private static void collect(AccessibilityNodeInfo node, String query, List<AccessibilityNodeInfo> found) {
        CharSequence text = node.getText();
        CharSequence description = node.getContentDescription();
        if (text != null && text.toString().toLowerCase(Locale.ROOT).contains(query)
                || description != null && description.toString().toLowerCase(Locale.ROOT).contains(query)) {
            found.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), query, found);
        }
    }
}

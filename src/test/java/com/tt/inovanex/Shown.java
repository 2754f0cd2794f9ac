/*
 * Applies a RemoteViews into a throwaway FrameLayout and walks the result depth first, putting a
 * name and value into a TreeMap for each visible text or image view. The keys are sorted, so
 * printed maps read in a fixed order. Every visible text view, and every image view with a
 * drawable, must have an id: a null name is rejected by TreeMap.
 */
package com.tt.inovanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

/**
 * What a custom notification view shows a person, once applied: each visible view with an id,
 * by its id's name, with its text, or for an image the drawable's name ("bitmap" for a bitmap).
 * The start prints it and the tests read it.
 */
final class Shown {

    static Map<String, String> of(RemoteViews views) {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> shown = new TreeMap<>();
        collect(views.apply(context, new FrameLayout(context)), shown);
        return shown;
    }

    private static void collect(View view, Map<String, String> shown) {
        // A hidden view and all of its children add nothing, which is how an image slot left
        // unused disappears from the map.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Computed for every view, but only text and image views use it; a later view with the
        // same id overwrites an earlier one.
        String name = view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        } else if (view instanceof TextView) {
            shown.put(name, String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A drawable not made from a resource, such as a bitmap the views set, reports zero or
            // a negative id, both shown as bitmap.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            shown.put(name, res <= 0 ? "bitmap" : view.getResources().getResourceEntryName(res));
        }
    }
}

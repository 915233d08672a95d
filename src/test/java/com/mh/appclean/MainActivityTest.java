/*
 * Starts MainActivity through Robolectric's full create-to-visible cycle. It then checks that the
 * activity stays open, that the list sits directly inside the swipe container, and that the
 * cache-size text sits directly inside the clean button's view.
 */
package com.mh.appclean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheManifestAndShowsItsScreen() {
        // setup() runs the whole start sequence up to visible, so the layout is attached before
        // any findViewById call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        View list = activity.findViewById(R.id.recycler_view);
        assertSame(activity.findViewById(R.id.swipe), list.getParent());
        assertSame(activity.findViewById(R.id.clean_cache), activity.findViewById(R.id.cache_size_textview).getParent());
    }
}

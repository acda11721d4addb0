/*
 * Draws ScrimInsetsFrameLayout into real bitmaps and checks which pixels the inset color covers,
 * and checks that ScrollingTextView still counts as focused after another view takes focus.
 * GraphicsMode.NATIVE makes draw() write real pixels, which the color checks depend on.
 */
package com.zenlevia.newmusicshaze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    @Test
    public void scrimCoversOnlyTheInsetStripsAndConsumesThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FFFF0000").build());
        // Gives the view a 100 by 200 frame so that the inset strips below have known bounds.
        layout.layout(0, 0, 100, 200);

        Bitmap before = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        // Before any insets arrive nothing is painted, so the pixel stays fully transparent (0).
        assertEquals(0, before.getPixel(50, 5));

        // The Rect holds left 10, top 20, right 30 and bottom 40; true means the layout consumed
        // the insets.
        assertTrue(layout.fitSystemWindows(new Rect(10, 20, 30, 40)));
        Bitmap after = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));
        // Each probe lies in one strip: y 5 is in the top strip 0 to 20, y 190 in the bottom strip
        // 160 to 200, x 5 in the left strip 0 to 10, and x 80 in the right strip 70 to 100.
        assertEquals(Color.RED, after.getPixel(50, 5));    // top
        assertEquals(Color.RED, after.getPixel(50, 190));  // bottom
        assertEquals(Color.RED, after.getPixel(5, 100));   // left
        assertEquals(Color.RED, after.getPixel(80, 100));  // right
        assertEquals(0, after.getPixel(50, 100));          // the content between them
    }

    @Test
    public void scrollingTextViewKeepsFocusWhenAnotherViewTakesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        ScrollingTextView title = new ScrollingTextView(activity);
        Button other = new Button(activity);
        title.setFocusableInTouchMode(true);
        other.setFocusableInTouchMode(true);
        root.addView(title);
        root.addView(other);
        activity.setContentView(root);
        // The title is focused first, and then the button takes focus; the asserts expect both the
        // button's focus and the title's own focused state to hold at the same time.
        title.requestFocus();
        other.requestFocus();
        assertTrue(other.hasFocus());
        assertTrue(title.isFocused());
    }
}

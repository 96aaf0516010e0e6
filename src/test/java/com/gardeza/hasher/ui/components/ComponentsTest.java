/*
 * Renders real layouts with native graphics on a fixed 360x640 dp xhdpi screen, so measured sizes
 * and text sizes are meaningful. One test stores a filter whose tag is too long for a grid cell
 * and draws the whole window several times. It then checks that the cell's text view has shrunk
 * its text and uses its own typeface rather than a platform default. The other test opens a feed
 * and checks that each visible picture's measured height follows its entry's height-to-width
 * ratio.
 */
package com.gardeza.hasher.ui.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.widget.GridView;

import com.etsy.android.grid.StaggeredGridView;
import com.gardeza.hasher.AppTestBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.ui.FeedListActivity;
import com.gardeza.hasher.ui.HashtagListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The text and picture views in the layouts that show them (J21). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ComponentsTest extends AppTestBase {

    /**
     * Draws the view tree onto an off-screen bitmap of the view's own size. The view must already
     * be laid out, because createBitmap throws when the width or height is 0.
     */
    private static void draw(View screen) {
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void filterCellUsesItsFontAndShrinksATagThatDoesNotFit() {
        DBAccess.getInstance(RuntimeEnvironment.getApplication()).addFilter(new Hashtag(-1, null,
                "#aVeryLongHashtagThatCannotFitInOneCell", null, 1, 1, -1, false));
        HashtagListActivity main = startMain();
        GridView grid = main.findViewById(R.id.gv_filters);
        // Waits until the grid has laid out its single cell before reading the starting text size.
        waitFor(() -> grid.getChildCount() == 1);
        FontTextView tag = grid.getChildAt(0).findViewById(R.id.tv_name);
        float before = tag.getTextSize();

        for (int i = 0; i < 5; i++) {
            draw(main.getWindow().getDecorView());
            waitFor(() -> true);
        }

        assertTrue(tag.getTextSize() < before);
        // The typeface must be neither the default nor the default bold, so the view is expected
        // to have set a font of its own.
        assertNotEquals(Typeface.DEFAULT_BOLD, tag.getTypeface());
        assertNotEquals(Typeface.DEFAULT, tag.getTypeface());
    }

    @Test
    public void feedPictureKeepsTheAspectRatioOfItsEntry() {
        Hashtag filter = new Hashtag(1, null, "#sunset", null, 1, 1, -1, false);
        FeedListActivity feed = Robolectric.buildActivity(FeedListActivity.class,
                FeedListActivity.createIntent(filter, RuntimeEnvironment.getApplication())).setup().get();
        StaggeredGridView grid = ((PullToRefreshStaggeredGridView) feed.findViewById(R.id.sg_view)).getRefreshableView();
        waitFor(() -> grid.getChildCount() > 0);

        int checked = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            SpecialImageView picture = grid.getChildAt(i).findViewById(R.id.iv_picture);
            if (picture != null) {
                // Child index 0 is the first visible row, not adapter item 0, so the first visible
                // position is added to find the matching entry.
                SocialNetworkEntry entry = (SocialNetworkEntry) grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i);
                // The ratio is applied to the measured width minus 10 pixels. For example, a
                // picture 330 px wide showing an entry of 64x40 should be 40*320/64 = 200 px tall,
                // with 1 px allowed for rounding.
                int width = picture.getMeasuredWidth() - 10;
                assertEquals(entry.getHeight() * width / entry.getWidth(), picture.getMeasuredHeight(), 1);
                checked++;
            }
        }
        // At least two pictures must be checked, so the test cannot pass on a screen of cards
        // without pictures.
        assertTrue(checked >= 2);
    }
}

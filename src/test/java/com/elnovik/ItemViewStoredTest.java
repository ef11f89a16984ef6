/*
 * Robolectric tests that open ItemViewActivity on clusters stored in ClusterDBAdapter rather than
 * fetched, against a StandInBackend on port 8089. openStored fetches the feed JSON, stores it
 * under "All Topics", and builds the pager while holding backend.state, so no reply arrives before
 * an adapter observer is registered. That observer records any insertion reported beyond the
 * adapter's current size. openStored then waits until every page shows a comment count. The tests
 * check a stored page's sources and videos, comment refresh, posting and tag votes, and an
 * avatar's colour; tearDown clears the stored clusters.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import backend.StandInBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article view (J19) on articles the feed stored (J30), with comments, their refresh and tag votes. */
@RunWith(RobolectricTestRunner.class)
public class ItemViewStoredTest {
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        // Started fresh per test; tearDown below also empties the cluster database this test class
        // fills.
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
        // The database adapters outlive the test: later tests open these items as fetched ones.
        ClusterDBAdapter.getInstance(RuntimeEnvironment.application).clearDatabase();
    }

    /** The feed's clusters, stored as the feed stores them; then an article row opens the pager on its item. */
    private Activity openStored(long[] ids, int index) throws Exception {
        List<Clusters> feed = new Gson().fromJson(ItemViewActivityTest.http("GET",
                LocaleManager.getInstance().getAllNewsURL(0, 10, 101), null), new TypeToken<List<Clusters>>() {}.getType());
        ClusterDBAdapter.getInstance(RuntimeEnvironment.application).storeClusters(feed, "All Topics");
        Intent intent = new Intent(RuntimeEnvironment.application, ItemViewActivity.class).putExtra("bundle_key_id", ids)
                .putExtra("bundle_index", index).putExtra("bundle_showing_cluster", true);
        Activity activity;
        List<String> misplaced = new ArrayList<>();
        // The stand-in answers nothing while its state is held: the page's list has its header before its data comes.
        synchronized (backend.state) {
            activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
            // The page for the selected id already exists with its adapter while replies are held
            // back, so the observer sees every later insertion.
            RecyclerView.Adapter<?> list = ((RecyclerView) page(activity, ids[index]).getView().findViewById(R.id.recycler_view)).getAdapter();
            list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int start, int count) {
                    // An insertion whose range ends past getItemCount was announced before its
                    // rows were in the adapter.
                    if (start + count > list.getItemCount()) misplaced.add(start + "+" + count);
                }
            });
        }
        // Every page has its data, so no answer for a neighbouring page arrives after the test.
        assertTrue(Screens.idleUntil(() -> java.util.Arrays.stream(ids).allMatch(id -> page(activity, id) != null
                && Screens.texts(page(activity, id).getView()).stream().anyMatch(t -> t.matches("\\d+ Comments?")))));
        // Rows are reported inserted where they are, once they are there.
        assertEquals("[]", misplaced.toString());
        return activity;
    }

    /**
     * Returns the ItemViewFragment whose item has this id, or null if no page exists yet or its
     * item is not loaded.
     */
    private static ItemViewFragment page(Activity activity, long itemId) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            RelatedItems item = f instanceof ItemViewFragment ? ((ItemViewFragment) f).getItem() : null;
            if (item != null && item.itemID == itemId) return (ItemViewFragment) f;
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** What the stand-in holds for the item's cluster: comments and tag counts. */
    private static String comments(long itemId) {
        try {
            return ItemViewActivityTest.http("GET", "http://127.0.0.1:8089/c/api3/get_cluster_comments/" + itemId + ".json", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Matches only touchable TextViews with exactly this text; it returns null when none matches,
     * so a chained performClick fails with NullPointerException.
     */
    private static TextView chip(View page, String text) {
        for (View v : page.getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    @Test
    public void storedArticleOpensOnItsPageWithMoreSourcesAndVideos() throws Exception {
        Activity activity = openStored(new long[]{77, 78}, 1);
        ItemViewFragment page = page(activity, 78);
        // A positive database id shows that the page holds the row read from ClusterDBAdapter.
        assertTrue("the stored row, not a fetched copy", page.getItem().getId() > 0);
        List<String> texts = ItemViewActivityTest.texts(activity);
        assertTrue(texts.toString(), texts.contains("How light pushes a spacecraft")
                && texts.contains("Photons carry momentum: a large, thin mirror turns that into a steady push."));
        ImageView cover = (ImageView) page.getView().findViewById(R.id.cover);
        assertTrue("cover loaded", Screens.idleUntil(() -> cover.getDrawable() != null));
        assertEquals("2", text(page.getView(), R.id.option_more_sources_text));
        assertEquals("1", text(page.getView(), R.id.option_videos_text));
        // A row that attaches before the list has placed it has no position yet.
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recycler_view);
        list.getAdapter().onViewAttachedToWindow(list.getAdapter().createViewHolder(list, 9000));

        page.getView().findViewById(R.id.option_more_sources).performClick();
        Intent sources = shadowOf(activity).getNextStartedActivity();
        // From a stored page, the sources list starts with the current item (78) and then 77, and
        // it opens with cluster display turned off.
        assertArrayEquals(new long[]{78, 77}, sources.getLongArrayExtra("bundle_key_id"));
        assertFalse(sources.getBooleanExtra("bundle_showing_cluster", true));
        page.getView().findViewById(R.id.option_videos).performClick();
        assertArrayEquals(new long[]{78}, shadowOf(activity).getNextStartedActivity().getLongArrayExtra("bundle_key_id"));
    }

    @Test
    public void commentsRefreshPostAndTagVote() throws Exception {
        UserProfileTest.appLogin("ann1", "Ann", true);

        Activity activity = openStored(new long[]{91}, 0);
        View page = page(activity, 91).getView();
        // The refresh is queued once the first comments have loaded.
        assertTrue(Screens.idleUntil(() -> Screens.texts(page).contains("0 Comments")));
        ItemViewActivityTest.commentFromOtherDevice(91, "Bob was at the start");
        // Advancing the main looper by 31 seconds lets the queued refresh run and fetch the
        // comment posted meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue("refreshed", Screens.idleUntil(() -> Screens.texts(page).contains("Bob was at the start")));

        ((EditText) activity.findViewById(R.id.edit_input)).setText("Ann ran it too");
        activity.findViewById(R.id.input_send).performClick();
        assertTrue("posted", Screens.idleUntil(() -> Screens.texts(page).contains("Ann ran it too")));
        // The backend must hold the posted comment, not only the page.
        assertTrue(comments(91).contains("Ann ran it too"));

        chip(page, "Sports").performClick();
        // The first tap on a tag votes for it: the chip shows "Sports 1", and the backend counts
        // 1.
        assertTrue(Screens.idleUntil(() -> Screens.texts(page).contains("Sports 1")
                && comments(91).contains("{\"name\":\"Sports\",\"count\":1")));
        // Tapping the already-voted chip again must leave the count at 1.
        chip(page, "Sports 1").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("one tag a cluster", Screens.texts(page).contains("Sports 1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void commentAvatarComesFromTheAuthorsNetwork() throws Exception {
        ItemViewActivityTest.commentFromOtherDevice(91, "Bob was at the start");
        ImageView avatar = (ImageView) page(openStored(new long[]{91}, 0), 91).getView().findViewById(R.id.avatar);
        // The stand-in's picture of a person: a square of a colour from the id, a lighter disc in the middle.
        int bobs = new java.awt.Color(0xFF000000 | ("bob".hashCode() & 0x7F7F7F) | 0x404040).brighter().getRGB();
        // Glide keeps 16-bit colour: each channel within 8.
        assertTrue(Screens.idleUntil(() -> { int c = centre(avatar.getDrawable());
            // centre returns 0 while no image is drawn. Every channel of the expected colour is at
            // least 0x40, so 0 never passes, and the wait continues until the picture arrives.
            return Math.abs((c >> 16 & 255) - (bobs >> 16 & 255)) < 8 && Math.abs((c >> 8 & 255) - (bobs >> 8 & 255)) < 8
                    && Math.abs((c & 255) - (bobs & 255)) < 8; }));
    }

    /**
     * Draws the drawable at its intrinsic size into an ARGB bitmap and reads the middle pixel. It
     * returns 0 for a null drawable or a non-positive width.
     */
    private static int centre(Drawable drawable) {
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) return 0;
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}

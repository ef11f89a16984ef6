/*
 * Robolectric tests of ItemViewActivity and its helpers against a StandInBackend on port 8089.
 * Articles are opened in two ways: GCMIntentService turns key/value pairs into a notification
 * whose last saved intent is replayed, or an intent is built as an engagement row would build it.
 * The activity is then built in touch mode and the test waits for a given text. Other helpers send
 * raw HTTP to the backend, comment as a second user, and click a view and return the next started
 * activity. Further tests cover feed URLs and summary ad placement, the image loader's
 * placeholders, photo URL parsing, circular cropping and URL decoding.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.UrlEncoder;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article view (J19) as pushes and engagement rows open it, feed URLs and summary ads (J20), images (J33) and their utilities. */
@RunWith(RobolectricTestRunner.class)
public class ItemViewActivityTest {
    /**
     * A new backend for every test, stopped in tearDown; commentFromOtherDevice addresses it
     * directly on the same port.
     */
    private StandInBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = StandInBackend.start(8089);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The intent that the notification of a GCM message opens: its last intent. */
    static Intent pushed(String... pairs) {
        Intent message = new Intent().putExtra("message_type", "gcm");
        for (int i = 0; i < pairs.length; i += 2) message.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(GCMIntentService.class).create().get().onHandleIntent(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        Intent[] intents = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The extras that an engagement row about an article comment puts on its intent. */
    private static Intent fromEngagement(long itemId) {
        return new Intent(RuntimeEnvironment.application, ItemViewActivity.class).putExtra("bundle_key_id", new long[]{itemId})
                .putExtra("bundle_index", 0).putExtra("bundle_rel_item_id", itemId).putExtra("bundle_showing_cluster", true);
    }

    private static Activity open(Intent intent, String shown) {
        // A phone's screen is in touch mode, Robolectric's is not: there the focus that a target below 28
        // gets at the first layout moves on into a lower row, and the list scrolls down to it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Activity activity = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
        assertTrue(shown, Screens.idleUntil(() -> texts(activity).contains(shown)));
        return activity;
    }

    /**
     * Drops left-to-right and right-to-left marks (U+200E, U+200F) from each text, so assertions
     * can compare plain strings.
     */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (String t : Screens.texts(activity.getWindow().getDecorView())) texts.add(t.replaceAll("[\u200e\u200f]", ""));
        return texts;
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the main looper's pending work so anything the click posted has started its
        // activity before it is read; the result is null if nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A body is written as UTF-8 only when it is non-null, so GET requests send none. The \A
     * delimiter makes the scanner return the whole response at once, and an empty response gives
     * "". A non-2xx status makes getInputStream throw IOException.
     */
    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** Another person comments on an article from their own device. */
    static void commentFromOtherDevice(long itemId, String text) throws Exception {
        String c = "http://127.0.0.1:8089/c/api3/";
        JsonObject login = new JsonParser().parse(http("POST", c + "login_for_comments.json",
                "{\"networkName\":\"Google\",\"userID\":\"bob\",\"displayName\":\"Bob\"}")).getAsJsonObject();
        String who = "\"networkName\":\"Google\",\"userName\":\"" + login.get("userName").getAsString()
                + "\",\"serverKey\":\"" + login.get("serverKey").getAsString() + "\"";
        http("POST", c + "accept_tos.json", "{" + who + "}");
        http("POST", c + "post_comment.json", "{" + who + ",\"commentType\":0,\"itemID\":" + itemId + ",\"body\":\"" + text + "\"}");
    }

    @Test
    public void articlePushShowsTheFetchedItemWithFullContentTagsAndCover() {
        // The extra summary_id rides along with the item id; the article's last paragraph must
        // appear before the other checks run.
        Activity activity = open(pushed("alert", "Solar sails", "item_id", "77", "summary_id", "9"),
                "The team plans a second flight next year.");
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Solar sails reach a new record distance",
                "A light-driven probe has travelled farther than any sail before it.", "Technology", "0 Comments")));
        ImageView cover = (ImageView) activity.findViewById(R.id.cover);
        // The cover loads asynchronously, so its drawable is polled rather than read once.
        assertTrue("cover loaded", Screens.idleUntil(() -> cover.getDrawable() != null));
    }

    @Test
    public void articlePushCountsAndOpensItsClustersSourcesAndVideos() {
        Activity activity = open(pushed("alert", "Solar sails", "item_id", "77"), "0 Comments");
        assertEquals("2", ((TextView) activity.findViewById(R.id.option_more_sources_text)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.option_videos_text)).getText().toString());
        // The sources button opens both cluster items, the pushed item first; the videos button
        // opens only the video item.
        assertArrayEquals(new long[]{77, 78}, click(activity, R.id.option_more_sources).getLongArrayExtra("bundle_key_id"));
        assertArrayEquals(new long[]{78}, click(activity, R.id.option_videos).getLongArrayExtra("bundle_key_id"));
    }

    @Test
    public void itemTheStandInDoesNotHoldOpensItsWebPageAndFinishes() {
        // An id the backend holds no item for makes the activity finish itself and hand the item's
        // app-index URI to an ACTION_VIEW intent.
        Activity activity = Robolectric.buildActivity(ItemViewActivity.class,
                pushed("item_tagged_alert", "tagged", "item_id", "4242")).setup().get();
        assertTrue(Screens.idleUntil(activity::isFinishing));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(AppIndexUtils.getUri(4242), web.getData());
    }

    @Test
    public void optionsBarFontSizeReadLaterShareAndWeb() {
        Activity activity = open(pushed("alert", "Solar sails", "item_id", "77"), "0 Comments");
        TextView title = (TextView) activity.findViewById(R.id.textViewArticleTitle);
        float size = title.getTextSize();
        shadowOf(activity).clickMenuItem(R.id.actionFontSize);
        // The font size control appears in a popup, reached as the application's latest popup
        // window.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.imgFontPlus).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.textViewArticleTitle)).getTextSize() > size);

        activity.findViewById(R.id.imageViewReadLaterIcon).performClick();
        // Robolectric records started services without running them, so the test runs
        // onHandleIntent itself and then checks the database.
        Intent readLater = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(SaveReadLaterService.class.getName(), readLater.getComponent().getClassName());
        Robolectric.buildService(SaveReadLaterService.class).create().get().onHandleIntent(readLater);
        assertTrue(ItemMetaDataDbAdapter.getInstance(activity).getReadLaterItemsIds().contains(77L));

        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Send";
        // Registers an activity for plain-text ACTION_SEND, so the share intent resolves to
        // something when the chooser is built.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        Intent share = click(activity, R.id.imageViewShareIcon);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The shared text must contain the item's app-index URI.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(AppIndexUtils.getUri(77).toString()));
        Intent web = click(activity, R.id.imageViewWebviewIcon);
        assertEquals("https://news.example.org/solar-sails", web.getDataString());
    }

    @Test
    public void feedUrlsReachTheStandInAndSummaryAdsTakeTheirPlaces() throws Exception {
        LocaleManager locale = LocaleManager.getInstance();
        commentFromOtherDevice(91, "Good run");
        // The second user's comment on item 91 comes before the fetch. The list fetched with these
        // arguments must start with cluster 12 and then cluster 9.
        List<Clusters> discussed = new Gson().fromJson(http("GET", locale.getAllNewsURL(0, 10, 103), null),
                new TypeToken<List<Clusters>>() {}.getType());
        assertEquals(Arrays.asList(12L, 9L), Arrays.asList(discussed.get(0).clusterID, discussed.get(1).clusterID));
        String sports = http("GET", locale.getTopicURL(0, 10, "Sports", 101), null);
        // The Sports topic feed includes cluster 12 but not cluster 9.
        assertTrue(sports.contains("\"clusterID\":12") && !sports.contains("\"clusterID\":9"));

        Activity activity = open(fromEngagement(78), "How light pushes a spacecraft");
        NativeAdsManager ads = ((ItemViewActivity) activity).getManagers().get(0);
        SummaryAdConsumer consumer = new SummaryAdConsumer(activity, ads, 101);
        List<Object> feed = new ArrayList<>();
        // Eighteen feed entries alternate between the two clusters. fillAds inserts NativeAdItem
        // slots, and the expected positions 4, 10 and 17 are indices in the feed after insertion.
        for (int i = 0; i < 18; i++) feed.add(discussed.get(i % 2));
        consumer.fillAds(feed);
        List<Integer> adPositions = new ArrayList<>();
        for (int i = 0; i < feed.size(); i++) if (feed.get(i) instanceof NativeAdItem) adPositions.add(i);
        assertEquals(Arrays.asList(4, 10, 17), adPositions);

        // A slot holds a loaded DFP ad, which has no network: a better ad passes it by.
        NativeAd dfp = new NativeAd(activity);
        dfp.loadAd();
        // Waits for the ad to load and for the manager's first network to have a name, since the
        // ad built next uses that network.
        assertTrue(Screens.idleUntil(() -> dfp.isLoaded() && ads.getNetworksAt(0).getNetworkName() != null));
        // An empty adapter callback, so consume and improveAd can notify about a slot without a
        // real list.
        consumer.setAdapter(slot -> { });
        consumer.consume(Arrays.asList(dfp));
        // improveAd returns false for an ad from the first network, and the slot at index 4 keeps
        // the loaded ad.
        assertFalse(consumer.improveAd(new NativeAd(activity, ads, ads.getNetworksAt(0))));
        assertEquals(dfp, ((NativeAdItem) feed.get(4)).getAssignedAd());
    }

    @Test
    public void noPhotoOrThumbnailShowsThePlaceholder() {
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        ImageView photo = new ImageView(RuntimeEnvironment.getApplication());
        ImageView thumbnail = new ImageView(RuntimeEnvironment.getApplication());
        // A null source must still put a placeholder drawable on both the photo and the video
        // thumbnail.
        loader.loadImage(null).into(photo);
        loader.loadVideoThumbnail(null).into(thumbnail);
        assertTrue(photo.getDrawable() != null && thumbnail.getDrawable() != null);
    }

    @Test
    public void anImageNameWithoutADotGivesAnUnsizedPhoto() {
        RelatedItems item = new RelatedItems();
        // A name with no extension: the photo has width -1 and its URL ends with the name
        // truncated at its first underscore.
        item.moreImageNames = Arrays.asList("sail3_640_480");
        Photo photo = item.getPhoto();
        assertEquals(-1, photo.getWidth());
        assertTrue(photo.getUrl(), photo.getUrl().endsWith("/sail3"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circularCropFitsTheBitmapsSize() {
        Bitmap red = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Color.RED, UIUtils.getCircularCroppedBitmap(context, red, 200).getPixel(100, 8));
        assertEquals(0, Color.alpha(UIUtils.getCircularCroppedBitmap(context, red, 40).getPixel(1, 1)));
    }

    @Test
    public void decodingALonePercentGivesTheRawString() {
        // "%of" is not a valid percent escape, so decode must return the input unchanged instead
        // of throwing.
        assertEquals("https://news.example.org/50%off", UrlEncoder.decode(Uri.parse("https://news.example.org/50%off")));
    }
}

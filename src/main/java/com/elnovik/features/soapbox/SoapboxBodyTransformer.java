/*
 * Turns an entry's body into a list of recycler models by interleaving text and image pieces.
 * generateItems walks the entry's image URLs in order and splits the body around each one.
 * transform then maps text pieces to link-enabled text models and image URLs to image models,
 * dropping empty text. If splitting fails, the whole body becomes one text piece.
 */
package com.elnovik.features.soapbox;

import android.content.Context;
import android.text.TextUtils;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.recyclermodels.ImageListModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SoapboxBodyTransformer {

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;

    private final Context context;

    public SoapboxBodyTransformer(Context context) {
        this.context = context;
    }

    /**
     * Text items with empty or null bodies are dropped. Image items are always kept, even when
     * their URL was not found in the body.
     */
    public List<RecyclerViewModel> transform(SoapboxEntry soapboxEntry) {
        List<Item> items = generateItems(soapboxEntry);
        List<RecyclerViewModel> models = new ArrayList<>();
        for (Item item : items) {
            if (item.type == TYPE_TEXT && !TextUtils.isEmpty(item.body)) {
                models.add(createTextModel(item.body));
            }
            if (item.type == TYPE_IMAGE) {
                models.add(createImageModel(item.body));
            }
        }
        return models;
    }

    // splits the body into text and image items around each image url
    private List<Item> generateItems(SoapboxEntry soapboxEntry) {
        String body = soapboxEntry.getBody();
        List<Item> items = new ArrayList<>();

        // With no image list, or an empty one, the whole body becomes a single text item.
        List<String> images = soapboxEntry.getImagesUrl();
        String tempBody = body;
        if (images != null && !images.isEmpty()) {
            try {
                for (int i = 0; i < images.size(); i++) {
                    String img = images.get(i);
                    if (!TextUtils.isEmpty(tempBody)) {
                        // Pattern.quote makes URL characters such as '.' and '?' match literally.
                        // Example: "a IMG b IMG c" splits at the first URL only, into "a " and
                        // " b IMG c", adding "a" as text and carrying the rest forward.
                        String[] parts = tempBody.split(Pattern.quote(img), 2);
                        if (parts.length > 0) {
                            String frontPart = parts[0];
                            items.add(new Item(frontPart.trim(), TYPE_TEXT));
                            if (parts.length > 1) {
                                tempBody = parts[1];
                            } else {
                                // Text without the URL stays one piece, taken above as text, so
                                // nothing remains to carry.
                                tempBody = "";
                            }
                        }
                    }
                    // Example: the body "hi U1 mid U2 end" with images [U1, U2] gives the text
                    // "hi", U1, the text "mid", U2 and then, on the last pass, the text "end".
                    items.add(new Item(img, TYPE_IMAGE));
                    // Only after the last image is the leftover text added, and only when it is
                    // not itself one of the image URLs.
                    if (i == images.size() - 1 && !TextUtils.isEmpty(tempBody)) {
                        String trimmed = tempBody.trim();
                        if (!images.contains(trimmed)) {
                            items.add(new Item(trimmed, TYPE_TEXT));
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtils.LOGI("SoapboxBodyTransformer", String.format("Error generating body items: %s", ex.getMessage()));
                items.clear();
                items.add(new Item(body, TYPE_TEXT));
            }
        } else {
            items.add(new Item(body, TYPE_TEXT));
        }


        return items;
    }

    /**
     * The provider always returns the same body. The text gets 16dp side padding and link support.
     */
    private SimpleTextModel createTextModel(final String body) {
        SimpleTextModel textModel = new SimpleTextModel(context, new TextProvider() {
            @Override
            public CharSequence provide() {
                return body;
            }
        });
        textModel.setSidePadding(CommonUtilities.getSizeInDp(context, 16));
        textModel.supportsLink(true);
        return textModel;
    }

    private ImageListModel createImageModel(final String url) {
        return new ImageListModel(context, url);
    }

    /**
     * One piece of the body. For an image, body holds the image URL.
     */
    private static class Item {
        String body;
        int type;

        public Item(String body, int type) {
            this.body = body;
            this.type = type;
        }
    }
}

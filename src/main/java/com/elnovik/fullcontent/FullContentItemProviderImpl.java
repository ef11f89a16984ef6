package com.elnovik.fullcontent;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits an article's HTML into blocks. Block elements (p, div, h1-h6, li, blockquote, ...) end a
 * text block; inline markup (links, bold, line breaks) stays inside it. {@code <img src>} gives an
 * image, {@code <video src>}, {@code <source src>} or {@code <iframe src>} a video, and an element
 * whose class is "ad" (for example {@code <div class="ad"></div>}) a place for an ad. Head, script
 * and style content is dropped.
 */
public class FullContentItemProviderImpl implements FullContentItemProvider {

    private static final Pattern DROPPED = Pattern.compile("(?is)<(head|script|style)\\b.*?</\\1\\s*>|<!--.*?-->");
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>");
    private static final Pattern SRC = Pattern.compile("(?i)\\bsrc\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern AD_CLASS = Pattern.compile("(?i)\\bclass\\s*=\\s*(\"ad\"|'ad'|ad\\b)");
    private static final Set<String> BLOCKS = new HashSet<>(Arrays.asList(
            "html", "body", "p", "div", "section", "article", "header", "footer", "figure", "figcaption",
            "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "li", "blockquote", "table", "tr", "td", "pre", "hr"));

    @Override
    public List<FullContentItem> provideItems(String html) {
        List<FullContentItem> items = new ArrayList<>();
        if (TextUtils.isEmpty(html)) {
            return items;
        }
        String body = DROPPED.matcher(html).replaceAll("");
        StringBuilder text = new StringBuilder();
        Matcher tag = TAG.matcher(body);
        int last = 0;
        boolean inVideo = false;
        boolean videoHasSource = false;
        while (tag.find()) {
            text.append(body, last, tag.start());
            last = tag.end();
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2).toLowerCase(Locale.US);
            String attributes = tag.group(3);

            if (name.equals("img")) {
                flush(text, items);
                addWithSource(FullContentItem.TYPE_IMAGE, attributes, items);
            } else if (name.equals("video")) {
                flush(text, items);
                // A video's source is its src or, without one, its first <source>.
                videoHasSource = !closing && addWithSource(FullContentItem.TYPE_VIDEO, attributes, items);
                inVideo = !closing;
            } else if (name.equals("source")) {
                if (inVideo && !videoHasSource) {
                    videoHasSource = addWithSource(FullContentItem.TYPE_VIDEO, attributes, items);
                }
            } else if (name.equals("iframe")) {
                flush(text, items);
                if (!closing) {
                    addWithSource(FullContentItem.TYPE_VIDEO, attributes, items);
                }
            } else if (BLOCKS.contains(name)) {
                flush(text, items);
                if (!closing && AD_CLASS.matcher(attributes).find()) {
                    items.add(new FullContentItem(FullContentItem.TYPE_AD, null));
                }
            } else {
                // Inline markup stays for the text row, which renders it as HTML.
                text.append(tag.group());
            }
        }
        text.append(body.substring(last));
        flush(text, items);
        return items;
    }

    /**
     * Returns whether the element had a source and an item was added.
     */
    private static boolean addWithSource(int type, String attributes, List<FullContentItem> items) {
        Matcher src = SRC.matcher(attributes);
        if (src.find()) {
            String value = src.group(2) != null ? src.group(2) : src.group(3) != null ? src.group(3) : src.group(4);
            if (!TextUtils.isEmpty(value)) {
                items.add(new FullContentItem(type, value.trim()));
                return true;
            }
        }
        return false;
    }

    /**
     * A block whose text is only whitespace once its markup is removed is dropped.
     */
    private static void flush(StringBuilder text, List<FullContentItem> items) {
        String block = text.toString().trim();
        text.setLength(0);
        if (!block.isEmpty() && Html.fromHtml(block).toString().trim().length() > 0) {
            items.add(new FullContentItem(FullContentItem.TYPE_TEXT, block));
        }
    }
}

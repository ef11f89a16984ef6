/*
 * Chooses one display image for a cluster of related items, reports its URL and pixel size, and
 * caches the result per slug. getLargestImageFromCluster checks the static cache and otherwise
 * examines only the first related item. getLargestImageFromItem picks an image name, parses its
 * size from the name and turns it into a URL, using ImageLoader's large-image flag and URL
 * builder.
 */
package com.elnovik.utilities;

import com.elnovik.model.RelatedItems;

import java.util.HashMap;
import java.util.List;

import static com.elnovik.utilities.LogUtils.LOGD;

public class LargestImageFromCluster {

    /**
     * Static and shared by all instances; entries are added but never removed here, and a null
     * result for an empty list is cached too.
     */
    public static HashMap<String, ImageDetails> imagesMap = new HashMap<>();

    public ImageDetails getLargestImageFromCluster(String slug, List<RelatedItems> relatedItems) {
        ImageDetails imageDetails = null;

        // Uses containsKey rather than a null check, so a cached null for an empty cluster still
        // counts as a hit and the list is not read again.
        if (imagesMap.containsKey(slug)) {
            imageDetails = imagesMap.get(slug);
        } else {
            final int itemsSize = relatedItems.size();
            if (itemsSize > 0) {
                imageDetails = getLargestImageFromItem(relatedItems.get(0));
            }
            imagesMap.put(slug, imageDetails);
        }
        return imageDetails;
    }

    public ImageDetails getLargestImageFromItem(RelatedItems item) {
        ImageDetails imageDetails = new ImageDetails();
        String thumbnailUrl = item.getThumbnailUrl();
        final List<String> moreImageNames = item.getMoreImageNames();
        // With extra image names, the last one is used on high-memory devices and the first
        // otherwise. Names containing "http" are used as URLs directly, and others are turned into
        // URLs from the file name.
        if (moreImageNames != null && !moreImageNames.isEmpty()) {
            if (ImageLoader.canDisplayLargeImages()) {
                thumbnailUrl = moreImageNames.get(moreImageNames.size() - 1);
            } else {
                thumbnailUrl = moreImageNames.get(0);
            }
            // This uses the private parser below; a name with no dot or no size gives -1x-1.
            int[] imageResolution = getImageResolution(thumbnailUrl);
            imageDetails.setWidth(imageResolution[0]);
            imageDetails.setHeight(imageResolution[1]);

            if (thumbnailUrl.contains("http")) {
                imageDetails.setImageUrl(getVideoImage(thumbnailUrl, item));
            } else {
                imageDetails.setImageUrl(ImageLoader.getImageUrl(thumbnailUrl));
            }
        } else {
            // Without extra names, a non-null thumbnail other than "None" gets size 0x0, while a
            // null or "None" one gets -1x-1.
            if (thumbnailUrl!=null && !thumbnailUrl.equalsIgnoreCase("None")) {
                imageDetails.setHeight(0);
                imageDetails.setWidth(0);
            } else {
                imageDetails.setHeight(-1);
                imageDetails.setWidth(-1);
            }
            imageDetails.setImageUrl(getVideoImage(thumbnailUrl, item));
        }
        LOGD("ImageDetails", imageDetails.toString());
        return imageDetails;
    }

    /**
     * For a YouTube item with a positive duration, the "/default.jpg" thumbnail is swapped for the
     * "/0.jpg" one; anything else is returned unchanged.
     */
    private String getVideoImage(String thumbnailURL, RelatedItems item) {
        return item.durationSeconds > 0 && item.uri.contains("youtube.com") ?
                thumbnailURL.replace("/default.jpg", "/0.jpg") : thumbnailURL;
    }

    /**
     * Same parsing as ImageLoader.getImageResolution, but null and "None" are checked before the
     * try, and only number and index errors are caught and printed.
     */
    private int[] getImageResolution(String imageName) {
        int[] imageResolution = {-1, -1};
        if (imageName != null && !imageName.equalsIgnoreCase("None")) {
            try {
                String s = imageName.substring(0, imageName.indexOf("."));
                String[] nameParts = s.split("_");
                imageResolution[0] = Integer.parseInt(nameParts[1]);
                imageResolution[1] = Integer.parseInt(nameParts[2]);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            } catch (
                    IndexOutOfBoundsException aiobe) {
                aiobe.printStackTrace();
            }
        }
        return imageResolution;
    }

    /**
     * Inner rather than static, so each instance needs an enclosing LargestImageFromCluster;
     * toString leaves out associatedSource.
     */
    public class ImageDetails {

        private int height;
        private int width;
        private String imageUrl;
        private String associatedSource;

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public String getImageUrl() {
            return imageUrl;
        }


        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }


        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public String getAssociatedSource() {
            return associatedSource;
        }

        public void setAssociatedSource(String associatedSource) {
            this.associatedSource = associatedSource;
        }


        @Override
        public String toString() {
            return "ImageDetails{" +
                    "height=" + height +
                    ", width=" + width +
                    ", imageUrl='" + imageUrl + '\'' +
                    '}';
        }
    }
}

/*
 * Glide data fetcher that yields a PNG byte stream of a video's first frame. loadData points
 * MediaMetadataRetriever at the thumbnail's URL, grabs the frame at time zero, compresses it into
 * memory and hands Glide a stream over those bytes. The same URL serves as the cache id, and the
 * retriever is released whether or not loading succeeds.
 */
package com.elnovik.utilities;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.model.VideoThumbnail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class VideoThumbnailFetcher implements DataFetcher<InputStream> {
    private final VideoThumbnail thumbnail;

    VideoThumbnailFetcher(VideoThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(thumbnail.getURL(), new HashMap<String, String>());
            // If no frame comes back, compress throws, and the catch passes that on to Glide.
            Bitmap bitmap = retriever.getFrameAtTime(0);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
            return new ByteArrayInputStream(bos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            retriever.release();
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public String getId() {
        return thumbnail.getURL();
    }

    @Override
    public void cancel() {
        // Cancel not supported.
    }


}

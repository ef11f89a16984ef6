/*
 * Teaches Glide to turn three app models into InputStreams by registering one loader factory per
 * model class in registerComponents. A Photo goes through BaseGlideUrlLoader using its own URL. A
 * Comment and a VideoThumbnail each get a new fetcher per request, and the Comment fetcher is
 * handed the app's HTTP client. applyOptions changes nothing, so Glide's default settings apply.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;
import com.elnovik.connection.HTTPSConnection;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.model.VideoThumbnail;

import java.io.InputStream;

/**
 * Tells Glide how to load the app's image models: a Photo from its URL, a comment author's avatar
 * through CommentAvatarFetcher and a video's thumbnail through VideoThumbnailFetcher. Declared in
 * the manifest.
 */
public class ImageModelLoaders implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(final Context context, Glide glide) {
        glide.register(Photo.class, InputStream.class, new Factory<Photo>() {
            @Override
            public ModelLoader<Photo, InputStream> build(Context c, GenericLoaderFactory factories) {
                return new BaseGlideUrlLoader<Photo>(c) {
                    @Override
                    protected String getUrl(Photo photo, int width, int height) {
                        // Width and height are ignored, so every target size requests the same
                        // URL.
                        return photo.getUrl();
                    }
                };
            }
        });
        glide.register(Comment.class, InputStream.class, new Factory<Comment>() {
            @Override
            public ModelLoader<Comment, InputStream> build(Context c, GenericLoaderFactory factories) {
                // The fetcher gets the module's context and client, not the factory's c, and the
                // requested width and height are not passed on.
                return (StreamModelLoader<Comment>) (comment, width, height) ->
                        new CommentAvatarFetcher(context, comment, HTTPSConnection.getClient(context));
            }
        });
        glide.register(VideoThumbnail.class, InputStream.class, new Factory<VideoThumbnail>() {
            @Override
            public ModelLoader<VideoThumbnail, InputStream> build(Context c, GenericLoaderFactory factories) {
                // A new fetcher is made for each load and receives only the thumbnail model.
                return (StreamModelLoader<VideoThumbnail>) (thumbnail, width, height) -> new VideoThumbnailFetcher(thumbnail);
            }
        });
    }

    /**
     * Shared base giving each factory an empty teardown, since the factories keep no state of
     * their own to release.
     */
    private abstract static class Factory<T> implements ModelLoaderFactory<T, InputStream> {
        @Override
        public void teardown() {
        }
    }
}

/*
 * Runs once per process, before any activity: it configures the Universal Image Loader singleton,
 * then Fresco, then the push SDK, so every screen can use them without its own setup.
 */
package com.cylalix.sc;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loaders every screen uses and registers for push messages
 * before any screen opens.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // A size-bounded disk cache answers null for a picture not downloaded yet, which the image
        // viewer reads as "still loading".
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCacheSize(50 * 1024 * 1024).build());
        // Fresco is told to decode without its native code, and its pipeline keeps its own cache,
        // apart from the ImageLoader disk cache above.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment()
                .setNativeCodeDisabled(true).build());
        PushManager.getInstance().initialize(this);
    }
}

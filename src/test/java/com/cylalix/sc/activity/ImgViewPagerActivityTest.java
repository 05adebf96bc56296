/*
 * Robolectric tests for three picture screens. ImgViewPagerActivity pages through pictures, counts
 * them, saves the current one and can switch to originals. ImageZoomFragmentActivity shows one big
 * picture per page with a download percentage and a title bar that taps toggle, and
 * ShowBigImageActivity shows the signed-in user's avatar. Both pagers take an "al" extra from
 * urls(), one String array per picture, with the big URL first in zoom entries. Pictures come from
 * the backend at host(), a local HttpServer or a failing port, and saved files land in the
 * download folder under ImageCache.getMD5 of the URL plus ".png".
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.UID;
import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.ImageCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The picture pager, the zoom viewer and the big avatar. */
@RunWith(RobolectricTestRunner.class)
public class ImgViewPagerActivityTest extends TestSupport {

    /**
     * Each argument is split on single spaces, so "big small" becomes {big, small} and a lone URL
     * a one-element array; an ArrayList of String arrays is Serializable, so it fits in an Intent
     * extra.
     */
    private static ArrayList<String[]> urls(String... each) {
        ArrayList<String[]> al = new ArrayList<>();
        for (String u : each) {
            al.add(u.split(" "));
        }
        return al;
    }

    private static String host() {
        // The backend's base URL from the sc.host system property; every test that calls this
        // starts the backend first.
        return System.getProperty("sc.host");
    }

    private static void toastAfterClick(View v, String text) {
        // Clears the toast record first, so a toast left by an earlier step cannot satisfy the
        // wait.
        ShadowToast.reset();
        v.performClick();
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the media store decodes the saved file
    public void swipeSaveAndSwitchToOriginals() {
        TestSupport.startBackend();
        // Both URLs carry ?source=1, which the original-image button later strips.
        String a = host() + "/img/a.png?source=1", b = host() + "/img/b.png?source=1";
        // the index is clamped into the list: the last picture shows
        ImgViewPagerActivity v = Robolectric.buildActivity(ImgViewPagerActivity.class,
                new Intent(app(), ImgViewPagerActivity.class).putExtra("al", urls(a, b)).putExtra("index", 5)).setup().get();
        ViewPager pager = v.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("2", ((TextView) v.findViewById(R.id.position)).getText().toString());
        // With index 5 and two pictures, the position and the sum both read 2.
        assertEquals("2", ((TextView) v.findViewById(R.id.sum)).getText().toString());
        pager.setCurrentItem(0);
        // The position label follows the page change without idling the looper.
        assertEquals("1", ((TextView) v.findViewById(R.id.position)).getText().toString());

        ImageLoader loader = ImageLoader.getInstance();
        // Saving needs the picture loaded; waiting for both caches avoids the still-loading toast
        // that pictureNotLoaded shows.
        waitUntil(() -> DiskCacheUtils.findInCache(a, loader.getDiskCache()) != null
                && !MemoryCacheUtils.findCachedBitmapsForImageUri(a, loader.getMemoryCache()).isEmpty());
        File saved = new File(FileUtil.getDownloadFolder(), ImageCache.getMD5(a) + ".png");
        // Deleted first so that a non-empty file afterwards proves this save wrote it.
        saved.delete();
        toastAfterClick(v.findViewById(R.id.img_viewpager_save), "已保存到" + FileUtil.getDownloadFolder());
        assertTrue(saved.length() > 0);

        // originals: the "?source=" part goes, and the pages load again
        v.findViewById(R.id.show_original_image).performClick();
        // The button hides itself once used.
        assertEquals(View.GONE, v.findViewById(R.id.show_original_image).getVisibility());
        waitUntil(() -> DiskCacheUtils.findInCache(host() + "/img/a.png", loader.getDiskCache()) != null
                && DiskCacheUtils.findInCache(host() + "/img/b.png", loader.getDiskCache()) != null);
        // The ?source=1 entry for the first picture is gone from the disk cache once the originals
        // have loaded.
        assertNull(DiskCacheUtils.findInCache(a, loader.getDiskCache()));
    }

    @Test
    public void pictureNotLoaded() {
        ImgViewPagerActivity v = Robolectric.buildActivity(ImgViewPagerActivity.class,
                new Intent(app(), ImgViewPagerActivity.class).putExtra("al", urls("http://127.0.0.1:1/none.png"))).setup().get();
        // With a single picture the position counter is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.position_layout).getVisibility());
        waitUntil(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // No bitmap ever arrived, so saving answers with the still-loading toast and writes no
        // file.
        toastAfterClick(v.findViewById(R.id.img_viewpager_save), "图片正在加载，稍候重试...");
    }

    /** Not started by any screen today: opened directly, it downloads, toggles its title and saves. */
    @Test
    public void zoomViewerDownloadsAndSaves() {
        TestSupport.startBackend();
        String big = host() + "/img/big.png", small = host() + "/img/small.png";
        ImageZoomFragmentActivity z = Robolectric.buildActivity(ImageZoomFragmentActivity.class,
                new Intent(app(), ImageZoomFragmentActivity.class).putExtra("al", urls(big + " " + small, big + "2 " + small))
                        .putExtra("index", 1)).setup().get();
        // Index 1 opens on the second entry, shown in the title as 2/2.
        assertEquals("2/2", ((TextView) z.findViewById(R.id.title_text)).getText().toString());
        // both pages download their big picture with a percentage, then show it
        ViewPager vp = z.findViewById(R.id.activity_imagezoom_viewpager);
        // settle rather than waitUntil, because the pages appear through delayed posts and the
        // looper's clock must move.
        settle(() -> vp.getChildCount() == 2 && shown(vp.getChildAt(0)) && shown(vp.getChildAt(1)));
        assertEquals("100%", ((TextView) vp.getChildAt(1).findViewById(R.id.fragment_image_zoom_tv_progressbar)).getText().toString());

        View title = z.findViewById(R.id.head_title);
        ImageView img = vp.getChildAt(1).findViewById(R.id.fragment_image_zoom_iv);
        // Each tap on the picture toggles the title bar between gone and visible.
        img.performClick();
        assertEquals(View.GONE, title.getVisibility());
        img.performClick();
        assertEquals(View.VISIBLE, title.getVisibility());

        // Saving writes the current page's big picture, big + "2", under that URL's MD5 name.
        File saved = new File(FileUtil.getDownloadFolder(), ImageCache.getMD5(big + "2") + ".png");
        saved.delete();
        toastAfterClick(z.findViewById(R.id.btn_headRight), "已保存到" + FileUtil.getDownloadFolder());
        assertTrue(saved.length() > 0);
    }

    /** No small picture cached: once the progress goes, the page shows the big picture, however long it takes to decode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a large picture decodes for real, and slowly
    public void zoomViewerShowsThePictureItDownloaded() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4000 by 4000 ARGB_8888 bitmap compressed to PNG at quality 100, large enough that
        // decoding it in the NATIVE graphics mode takes real time.
        Bitmap.createBitmap(4000, 4000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; the handler answers every path, small.png
        // included, with the same PNG and a fixed Content-Length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        ImageZoomFragmentActivity z = Robolectric.buildActivity(ImageZoomFragmentActivity.class, new Intent(app(),
                ImageZoomFragmentActivity.class).putExtra("al", urls(host + "/big.png " + host + "/small.png"))).setup().get();
        ViewPager vp = z.findViewById(R.id.activity_imagezoom_viewpager);
        long end = System.currentTimeMillis() + 10000;
        // Idles the looper until the first page exists and its progress layout is INVISIBLE,
        // failing after ten seconds.
        while (vp.getChildCount() == 0 || vp.getChildAt(0).findViewById(R.id.fragment_image_zoom_ll_progressbar).getVisibility() != View.INVISIBLE) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        // Another 100 ms of looper time lets posts delayed that long run before the server stops.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        server.stop(0);
        ImageView img = vp.getChildAt(0).findViewById(R.id.fragment_image_zoom_iv);
        // The drawable must be a BitmapDrawable holding a bitmap; any other drawable type fails
        // the cast.
        assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
    }

    /** Turned (recreated), the zoom viewer shows its page again. */
    @Test
    public void zoomViewerComesBackWhenRecreated() {
        TestSupport.startBackend();
        ActivityController<ImageZoomFragmentActivity> c = Robolectric.buildActivity(ImageZoomFragmentActivity.class, new Intent(app(),
                ImageZoomFragmentActivity.class).putExtra("al", urls(host() + "/img/big.png " + host() + "/img/small.png"))).setup();
        // Waits for the single page before recreating, so it exists when recreate runs.
        settle(() -> ((ViewPager) c.get().findViewById(R.id.activity_imagezoom_viewpager)).getChildCount() == 1);
        c.recreate();
        // Recreation yields a new activity instance, so the ViewPager is looked up again from
        // c.get().
        ViewPager vp = c.get().findViewById(R.id.activity_imagezoom_viewpager);
        settle(() -> vp.getChildCount() == 1 && shown(vp.getChildAt(0)));
    }

    private static boolean shown(View page) {
        // A page counts as shown once its zoom image view has any drawable.
        return ((ImageView) page.findViewById(R.id.fragment_image_zoom_iv)).getDrawable() != null;
    }

    /** Like waitUntil, but lets the main looper's clock run on, for delayed posts. */
    private static void settle(BooleanSupplier condition) {
        // Each round checks the ten-second deadline, moves the main looper 100 ms forward, then
        // sleeps 20 ms of real time so background loader threads progress; an interrupt fails the
        // test as an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void bigAvatarShowsTheUsersPicture() {
        TestSupport.startBackend();
        TestSupport.login();
        // Started with no extras, it still loads the avatar of the user logged in just before.
        ShowBigImageActivity s = Robolectric.buildActivity(ShowBigImageActivity.class).setup().get();
        String url = host() + "/avatar/" + UID;
        waitUntil(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty());
        assertNotNull(((ImageView) s.findViewById(R.id.ivBigPicture)).getDrawable());
        // The activity stays open after showing the picture.
        assertFalse(s.isFinishing());
    }
}

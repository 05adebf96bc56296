/*
 * Shows a swipeable gallery of images whose URLs come from the launching intent, with a page
 * counter, a save button and a button that reloads the images without a source marker. onCreate
 * reads the list and start page, attaches the inner adapter and seeds curSelectedIndex. The page
 * listener keeps that index current, and the save handler reads it. Each page loads its entry's
 * first URL through the shared ImageLoader with memory and disk caching. Saving copies the
 * disk-cached file into the download folder, and the original-image action clears both caches,
 * rewrites the URLs and forces every page to rebuild.
 */
package com.cylalix.sc.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.sc.R;
import com.cylalix.sc.activity.base.BaseActivity;
import com.cylalix.sc.customview.ProgressWheel;
import com.cylalix.sc.customview.ViewPagerFixed;
import com.cylalix.sc.customview.ZoomOutPageTransformer;
import com.cylalix.sc.util.FileUtil;
import com.cylalix.sc.util.ImageCache;
import com.cylalix.sc.util.NetUtil;
import com.cylalix.sc.util.StatusCode;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import uk.co.senab.photoview.PhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ImgViewPagerActivity extends BaseActivity {
    private static final String TAG = "ImgViewPagerActivity";

    private ViewPager mViewPager;
    private RelativeLayout mRelBack;
    private Button mBtnSave;
    private ProgressWheel animationView;
    public DisplayImageOptions defaultOptions;
    private SamplePagerAdapter adapter;
    private TextView position;


    /**
     * Each entry is one image: element 0 is the URL that is displayed and saved, while the
     * original-image action rewrites every element of every entry.
     */
    private ArrayList<String[]> url_array;

    private int index;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    private Button original_image;

    private MenuItem menuLockItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_pager);

        url_array = (ArrayList<String[]>) getIntent().getSerializableExtra("al");
        index = getIntent().getIntExtra("index", 0);
        // Clamps the start page into range, so with 3 URLs a requested index of 5 becomes 2 and a
        // negative one becomes 0.
        if (index < 0)
            index = 0;
        else if (index >= url_array.size()) {
            index = url_array.size() - 1;
        }
        // Seeded before any swipe so that saving the first page shown targets the requested image
        // rather than page 0.
        curSelectedIndex = index;

        position = (TextView) findViewById(R.id.position);
        TextView sum = (TextView) findViewById(R.id.sum);
        LinearLayout position_layout = (LinearLayout) findViewById(R.id.position_layout);

        sum.setText(String.valueOf(url_array.size()));

        // With a single image the counter would always read 1 of 1, so it is hidden.
        if (url_array.size() <= 1) {
            position_layout.setVisibility(View.GONE);
        }

        mViewPager = (ViewPagerFixed) findViewById(R.id.view_pager);

        adapter = new SamplePagerAdapter();
        mViewPager.setAdapter(adapter);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                curSelectedIndex = position;
                // Pages are zero-based, so selecting page 0 displays 1.
                ImgViewPagerActivity.this.position.setText(String.valueOf(position + 1));

            }
        });

        mViewPager.setCurrentItem(curSelectedIndex);

        // RGB_565 stores two bytes per pixel instead of four, halving bitmap memory at the cost of
        // transparency.
        defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        mRelBack = (RelativeLayout) findViewById(R.id.btn_headLeft);
        mRelBack.setOnClickListener(listener);

        mBtnSave = (Button) findViewById(R.id.img_viewpager_save);
        mBtnSave.setOnClickListener(listener);

        original_image = (Button) findViewById(R.id.show_original_image);
        original_image.setOnClickListener(listener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Starts at 0 when the object is constructed, before onCreate overwrites it with the clamped
     * start index.
     */
    private int curSelectedIndex = 0;

    /**
     * Builds one page per entry of url_array, and builds the pages again whenever
     * notifyDataSetChanged is called.
     */
    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return url_array.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, because the view is added to the container explicitly
            // once loading has been started.
            View contentView = getLayoutInflater().inflate(R.layout.img_load_layout, container, false);
            final PhotoView photoView = (PhotoView) contentView.findViewById(R.id.image);
            final ProgressWheel pw = (ProgressWheel) contentView.findViewById(R.id.progressBarTwo);

            // The progress wheel is shown while loading and hidden on success, failure or
            // cancellation, and a failure also shows a toast.
            imageLoader.displayImage(url_array.get(position)[0], photoView, defaultOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            pw.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            Toast.makeText(ImgViewPagerActivity.this, "图片加载失败", Toast.LENGTH_LONG).show();
                            pw.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            pw.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            pw.setVisibility(View.GONE);
                        }
                    },

                    new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Scales progress to a 0–360 range, so 512 of 1024 bytes gives 180.
                            pw.setProgress((int) ((current * 1.0 / total) * 360));
                        }
                    });

            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the adapter keeps no state across configuration changes.
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as gone makes notifyDataSetChanged destroy and re-instantiate
            // all pages, which is how the rewritten URLs get reloaded.
            return POSITION_NONE;
        }
    }

    /**
     * 公共监听接口
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_headLeft:
                    finish();
                    break;
                case R.id.img_viewpager_save:
                    // Uses the page tracked by the change listener, not the ViewPager's own
                    // current item.
                    String[] strs = url_array.get(curSelectedIndex);
                    File file = getExternalCacheDir();
                    if (file != null && !file.exists()) {
                        file.mkdirs();
                    }
                    // The file name comes from the displayed URL, so saving the same image twice
                    // writes to the same target name.
                    String fileName = ImageCache.getMD5(strs[0]);
                    String path_url = "";
                    try {
                        // If the image has not reached the disk cache yet, this lookup or getPath
                        // throws, and the catch shows a retry toast and leaves the switch without
                        // saving.
                        path_url = imageLoader.getDiskCache().get(url_array.get(curSelectedIndex)[0]).getPath();
                    } catch (Exception e) {
                        Toast.makeText(ImgViewPagerActivity.this, "图片正在加载，稍候重试...", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    File f = new File(path_url);
                    // The cached bytes are copied unchanged, so the file gets a .png name whatever
                    // its real format is.
                    String filePathName = FileUtil.getDownloadFolder() + "/" + fileName + ".png";
                    boolean bool = FileUtil.copyFile(f, filePathName);
                    if (bool) {
                        Toast.makeText(ImgViewPagerActivity.this, "已保存到" + FileUtil.getDownloadFolder(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ImgViewPagerActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                    if (file != null) {
                        try {
                            // Also inserts the copied file into the system image store under the
                            // same name, and the file is looked up by its path.
                            MediaStore.Images.Media.insertImage(ImgViewPagerActivity.this.getContentResolver(), filePathName,
                                    fileName, null);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    //更新到相册
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePathName)));
                    break;
                case R.id.show_original_image:
                    // Without a network connection nothing is cleared, because the images could
                    // not be downloaded again.
                    if (!NetUtil.checkNet(ImgViewPagerActivity.this)) {
                        Toast.makeText(ImgViewPagerActivity.this, StatusCode.getMsg(StatusCode.NoNetWork), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The button is hidden because the rewrite is done once and applies to all
                    // entries.
                    original_image.setVisibility(View.GONE);
                    // Both caches are cleared because they are keyed by URL, and pages must not
                    // reuse bitmaps fetched under the old URLs.
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    for (int i = 0; i < url_array.size(); i++) {
                        for (int j = 0; j < url_array.get(i).length; j++) {
                            // This local index shadows the field of the same name. Requiring a
                            // value above 0 leaves a URL unchanged when the marker is missing (-1)
                            // or at its very start.
                            int index = url_array.get(i)[j].indexOf("?source=");
                            if (index > 0) {
                                url_array.get(i)[j] = url_array.get(i)[j].substring(0, index);
                            }
                        }
                    }
                    // Combined with POSITION_NONE, this rebuilds every page from the rewritten
                    // URLs.
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void initPageName() {
        // Sets the page name field that BaseActivity declares.
        mPageName = "ImgViewPagerActivity";
    }
}

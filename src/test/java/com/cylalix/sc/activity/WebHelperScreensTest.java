/*
 * Exercises the two helper screens that web pages open: the picture picker with a selection limit,
 * and the feedback conversation screen. The pictures are placed by TestSupport.picture, and the
 * conversation file is written into the app's files directory before the screen is built, because
 * the screen loads it while it is being set up. Each test then clicks through the screen and reads
 * its result or the saved file.
 */
package com.cylalix.sc.activity;

import static com.cylalix.sc.TestSupport.app;
import static com.cylalix.sc.TestSupport.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.cylalix.sc.R;
import com.cylalix.sc.TestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The picture picker and the feedback screen that the web pages open. */
@RunWith(RobolectricTestRunner.class)
public class WebHelperScreensTest extends TestSupport {

    @Test
    public void pickerKeepsToTheMaximumAndReturnsThePaths() {
        picture("one.png");
        picture("two.png");
        // The extra caps the selection at one picture, although two pictures are available.
        Intent intent = new Intent(app(), SelectPictureActivity.class).putExtra("intent_max_num", 1);
        SelectPictureActivity p = Robolectric.buildActivity(SelectPictureActivity.class, intent).setup().get();
        AdapterView<?> grid = p.findViewById(R.id.gvSelectPicture);
        assertEquals(2, grid.getAdapter().getCount());
        // The first click selects a picture. The second goes over the limit of 1, so the picker
        // shows a toast instead of selecting.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnSelectPictureOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        // The result carries the chosen paths as a serialized ArrayList. There is exactly one
        // path, and it points at a real file.
        ArrayList<String> paths = (ArrayList<String>) shadowOf(p).getResultIntent()
                .getSerializableExtra("intent_selected_picture");
        assertEquals(1, paths.size());
        assertTrue(new File(paths.get(0)).isFile());
    }

    @Test
    public void feedbackShowsDeveloperRepliesAndSendsMine() throws Exception {
        File file = new File(app().getFilesDir(), "umeng_fb_conversation.json");
        // The seeded conversation holds one developer reply, so the list starts with one row.
        Files.write(file.toPath(), "[{\"content\":\"已收到\",\"type\":\"dev_reply\",\"created_at\":1}]"
                .getBytes(StandardCharsets.UTF_8));
        CustomActivity c = Robolectric.buildActivity(CustomActivity.class).setup().get();
        ListView list = c.findViewById(R.id.lvCustomReply);
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) c.findViewById(R.id.etCustomReply)).setText("电梯坏了");
        // Sending appends a user_reply to both the list and the file. The saved entry at index 1
        // is marked synced.
        c.findViewById(R.id.btnCustomSend).performClick();
        assertEquals(2, list.getAdapter().getCount());
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("电梯坏了", saved.getJSONObject(1).getString("content"));
        assertEquals("user_reply", saved.getJSONObject(1).getString("type"));
        assertTrue(saved.getJSONObject(1).getBoolean("synced"));
    }
}

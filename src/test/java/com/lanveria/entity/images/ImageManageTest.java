/*
 * Drives the Lua jobs of ImageManage that change a head image and upload images, against a local
 * web server that stores uploads in the web folder and answers with the stored name. Each test
 * calls a job from Lua, feeds the gallery, camera or crop results through Start.result in the
 * order the job asks for them, and reads the JSON the job reports back with event. Engine.reset
 * between calls in one test keeps event from matching an earlier result line. Stopping the server
 * in the middle of a test checks each upload's failure result.
 */
package com.lanveria.entity.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;

import com.lanveria.activity.Game;
import com.lanveria.entity.encry.Md5;
import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;
import com.lanveria.stubs.web.WebServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManageTest {
    private static final String CLS = "com.lanveria.entity.images.ImageManage";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Started per test on port 0 with an empty web folder, and stopped in tearDown.
     */
    private WebServer server;

    @Before
    public void setUp() throws Exception {
        server = new WebServer(0, tmp.newFolder("web"), null);
        Start.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The Lua event's result JSON (keys sorted), once "call_lua event_call" has followed it. */
    private static JSONObject event(String key) throws Exception {
        // Waits until event_call reaches Lua, then scans the recorded lines for the result string
        // set for this key.
        Start.await("call_lua event_call");
        String prefix = "dict_set_string " + key + " " + key + "_result ";
        for (String line : Engine.lines()) {
            if (line.startsWith(prefix)) {
                JSONObject json = new JSONObject(line.substring(prefix.length()));
                // Keys are copied into a TreeMap so the JSON prints in sorted order and tests can
                // compare whole strings.
                TreeMap<String, Object> sorted = new TreeMap<>();
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    sorted.put(k, json.get(k));
                }
                return new JSONObject(sorted);
            }
        }
        // Fails, listing every recorded line, when the result was never set.
        throw new AssertionError("no " + prefix + " in " + Engine.lines());
    }

    /** What the gallery, camera or crop activity hands back. */
    private String image(String name, int width, int height) throws Exception {
        // Writes a blank ARGB bitmap of the given size as a PNG and returns its path for
        // Start.result.
        File file = tmp.newFile(name);
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, Files.newOutputStream(file.toPath()));
        return file.getPath();
    }

    @Test
    public void headFromGalleryWithoutCropOrUpload() throws Exception {
        // With isNeedCrop 1 a single result, the picked file, is enough to finish; with no Api or
        // Url nothing is uploaded, and the image is saved as Name plus .png under the game's image
        // path.
        Start.lua(CLS, "doHeadChangeImage", "{\"Name\":\"head\",\"Api\":\"\",\"Url\":\"\",\"Type\":0,\"isNeedCrop\":1}", false);
        Start.pump();
        Start.result(image("picked.png", 300, 200));

        JSONObject result = event("com_lanveria_entity_images_ImageManage_doHeadChangeImage");
        assertEquals("{\"imageName\":\"head\",\"name\":\"head\",\"result\":1}", result.toString());
        assertTrue(new File(Game.mGame.getImagePath() + "head.png").isFile());
    }

    @Test
    public void headFromGalleryCroppedByDefault() throws Exception {
        // Without isNeedCrop the job takes two results: the picked image, then the cropped one.
        Start.lua(CLS, "doHeadChangeImage", "{\"Name\":\"pic\",\"Api\":\"\",\"Url\":\"\",\"Type\":0}", false);
        Start.pump();
        Start.result(image("picked.png", 300, 200)); // the gallery's content://media uri goes to the crop
        Start.result(image("cropped.png", 135, 135));

        assertEquals("{\"imageName\":\"pic\",\"name\":\"pic\",\"result\":1}", event("com_lanveria_entity_images_ImageManage_doHeadChangeImage").toString());
    }

    @Test
    public void headFromCameraCroppedAndUploaded() throws Exception {
        // Type 1 uses the camera, so the permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the feedback url answers without a "result" field
        Start.lua(CLS, "doHeadChangeImage", "{\"Name\":\"cam\",\"Api\":\"user.icon\",\"Url\":\"" + server.url("feedback")
                + "\",\"Type\":1,\"isNeedUpload\":1}", false);
        Start.pump();
        // The camera hands back null, and the crop result follows.
        Start.result(null);
        Start.result(image("refused.png", 135, 135));
        // That upload answer makes the whole report to Lua just result 0.
        assertEquals("{\"result\":0}", event("com_lanveria_entity_images_ImageManage_doHeadChangeImage").toString());
        Engine.reset();

        Start.lua(CLS, "doHeadChangeImage", "{\"Name\":\"cam\",\"Api\":\"user.icon\",\"Url\":\"" + server.url("upload")
                + "\",\"Type\":1,\"isNeedUpload\":1}", false);
        Start.pump();
        Start.result(null);
        Start.result(image("cropped.png", 135, 135));

        JSONObject result = event("com_lanveria_entity_images_ImageManage_doHeadChangeImage");
        // The upload answer's url names the stored cam.png; the local copy is named by the MD5
        // hash of that url plus .png under the image path, and it must hold the same bytes the
        // server received.
        String url = server.url("cam.png");
        assertEquals(url, result.getString("url"));
        assertEquals(Game.mGame.getImagePath() + Md5.hash(url) + ".png", result.getString("imageName"));
        assertEquals("cam", result.getString("name"));
        assertArrayEquals(Files.readAllBytes(new File(result.getString("imageName")).toPath()),
                Files.readAllBytes(new File(tmp.getRoot(), "web/cam.png").toPath()));
    }

    @Test
    public void upLoadImageWithServerUpAndDown() throws Exception {
        // upLoadImage reads images/<Name><imgExt> under the app's files directory, so Name none
        // finds no file.
        File image = new File(Game.mGame.getFilesDir(), "images/shot.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        String key = "com_lanveria_entity_images_ImageManage_upLoadImage";
        String param = "{\"Name\":\"shot\",\"Api\":\"user.pic\",\"Url\":\"" + server.url("upload") + "\",\"imgExt\":\".png\",\"isChange\":0}";
        Start.lua(CLS, "upLoadImage", param.replace("shot", "none"), false); // a missing file sends nothing
        assertEquals("{\"result\":0}", event(key).toString());
        Engine.reset();
        Start.lua(CLS, "upLoadImage", param, false);
        JSONObject result = event(key);
        // A successful upload reports the server url of shot.png, the plain Name as imageName, and
        // result 1.
        assertEquals(server.url("shot.png"), result.getString("url"));
        assertEquals("shot", result.getString("imageName"));
        assertEquals(1, result.getInt("result"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(tmp.getRoot(), "web/shot.png").toPath()));

        // With the server stopped, the same call reports result 0.
        server.stop();
        Engine.reset();
        Start.lua(CLS, "upLoadImage", param, false);
        assertEquals("{\"result\":0}", event(key).toString());
    }

    @Test
    public void uploadFeedBackImageWithServerUpAndDown() throws Exception {
        // uploadFeedBackImage reads <Name><imgExt> from the game's image path instead.
        File image = new File(Game.mGame.getImagePath() + "bug.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[] {4, 5});
        String key = "com_lanveria_entity_images_ImageManage_uploadFeedBackImage";
        String param = "{\"Name\":\"bug\",\"Api\":\"feedback.pic\",\"Url\":\"" + server.url("feedback") + "\",\"imgExt\":\".jpg\"}";
        Start.lua(CLS, "uploadFeedBackImage", param.replace("bug", "none"), false);
        // Failure reports fId 0 with result 0; success reports fId 1 and isSave 1, with no result
        // field.
        assertEquals("{\"fId\":0,\"result\":0}", event(key).toString());
        Engine.reset();
        Start.lua(CLS, "uploadFeedBackImage", param, false);
        assertEquals("{\"fId\":1,\"isSave\":1}", event(key).toString());
        assertTrue(new File(tmp.getRoot(), "web/bug.jpg").isFile());

        server.stop();
        Engine.reset();
        Start.lua(CLS, "uploadFeedBackImage", param, false);
        assertEquals("{\"fId\":0,\"result\":0}", event(key).toString());
    }
}

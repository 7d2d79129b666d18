/*
 * Drives the DownLoadFile job of PlatformManage from Lua against a local web server that serves
 * one file. It checks the result string Java writes back for three outcomes: a fresh download, a
 * repeat download into the same folder, and a name the server does not serve.
 */
package com.lanveria.entity.downloader.file;

import static org.junit.Assert.assertArrayEquals;

import com.lanveria.stubs.engine.Engine;
import com.lanveria.stubs.engine.Start;
import com.lanveria.stubs.web.WebServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void downLoadFile(String url, File dir, String expected) throws Exception {
        // Clears the recorded engine lines so the await below can only match this call's result.
        Engine.reset();
        Start.lua("com.lanveria.entity.login.PlatformManage", "DownLoadFile",
                "{\"vedioUrl\":\"" + url + "\",\"vedioPath\":\"" + dir + "\"}", false);
        // Blocks until the result string is set under download_file; this await is the comparison,
        // since the whole JSON must match.
        Start.await("dict_set_string download_file download_file_result " + expected);
    }

    @Test
    public void downloadSavedThenFoundOrFailed() throws Exception {
        File served = tmp.newFolder("served");
        Files.write(new File(served, "intro.mp4").toPath(), new byte[] {7, 8, 9});
        WebServer server = new WebServer(0, tmp.newFolder("uploads"), served);
        Start.start(null);
        File dir = new File(tmp.getRoot(), "videos");
        try {
            // success 1 carries the saved path, with every slash written as \/ as it appears in
            // the reply.
            downLoadFile(server.url("intro.mp4"), dir, "{\"filepath\":\"" + (dir + "/intro.mp4").replace("/", "\\/") + "\",\"filetype\":\"mp4\",\"success\":1}");
            assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(new File(dir, "intro.mp4").toPath()));
            // Downloading the same file again into the same folder reports success 2 with an empty
            // path.
            downLoadFile(server.url("intro.mp4"), dir, "{\"filepath\":\"\",\"filetype\":\"mp4\",\"success\":2}");
            // A file the server does not have gives success 0.
            downLoadFile(server.url("missing.mp4"), dir, "{\"filepath\":\"\",\"filetype\":\"mp4\",\"success\":0}");
        } finally {
            server.stop();
        }
    }
}

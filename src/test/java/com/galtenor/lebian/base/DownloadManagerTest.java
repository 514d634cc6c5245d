/*
 * Robolectric tests that run DownloadManager tasks against a local UpdateServer serving p.zip and
 * h.zip, then wait on a latch that each item's callback counts down. setUp resets the singletons
 * before getInstance, writes the served files and takes p.zip's MD5 as the expected value. item()
 * resolves relative URLs to that server, and start() must arm the latch before any task starts.
 */
package com.galtenor.lebian.base;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.server.UpdateServer;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    String dir = RuntimeEnvironment.getApplication().getCacheDir() + "/", md5;
    byte[] data = new byte[9000];
    UpdateServer server;
    DownloadManager dm;
    CountDownLatch done;

    @Before public void setUp() throws Exception {
        TestState.reset();
        dm = DownloadManager.getInstance();
        // A fixed seed gives the same 9000 bytes, and so the same MD5, on every run.
        new Random(1).nextBytes(data);
        new File(dir + "srv").mkdir();
        Files.write(new File(dir + "srv/p.zip").toPath(), data);
        md5 = BaseUtil.getFileMd5(dir + "srv/p.zip");
        byte[] half = data.clone();
        // h.zip zeroes the first 4500 bytes and keeps the rest, so it matches the MD5 only when
        // appended to a good 4500-byte prefix.
        Arrays.fill(half, 0, 4500, (byte) 0);
        Files.write(new File(dir + "srv/h.zip").toPath(), half);
        server = new UpdateServer(new File(dir + "srv"));
    }

    @After public void tearDown() {
        server.stop();
    }

    ResourceItem item(String id, String url, String md5) {
        // A URL containing ":" is used as given; any other URL names a file on the update server,
        // and the item downloads to dir plus its id.
        return new ResourceItem(id, url.contains(":") ? url : "http://127.0.0.1:" + server.getPort() + "/" + url,
                md5, dir + id, rc -> done.countDown(), null);
    }

    ResourceItem[] start(ResourceItem... items) {
        // One count per item, so await() returns only after every callback has fired, or fails
        // after 60 s.
        done = new CountDownLatch(items.length);
        for (ResourceItem r : items) dm.startTask(r, null);
        return items;
    }

    void await() throws Exception {
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    @Test public void downloadFinishesVerifiedOrResumes() throws Exception {
        ResourceItem a = item("a", "p.zip", md5), again = item("a", "p.zip", md5), r = item("r", "h.zip", md5);
        // r starts with the good first half on disk; ending with the full data from h.zip shows
        // the download resumed rather than restarted.
        Files.write(new File(r.path).toPath(), Arrays.copyOf(data, 4500));
        ResourceItem[] both = start(a, r);
        // A second task with the id of a running one is not counted on the latch; the test expects
        // it to end with status 1.
        dm.startTask(again, null);
        await();
        assertEquals(1, again.status);
        for (ResourceItem i : both) {
            assertEquals(4, dm.getStatus(i.id));
            assertArrayEquals(data, Files.readAllBytes(new File(i.path).toPath()));
        }
        // Removing the task resets its status to 0.
        dm.removeTask("a");
        assertEquals(0, dm.getStatus("a"));
    }

    @Test public void failingDownloadTriedThreeTimesThenFailed() throws Exception {
        // A wrong MD5 and a missing file both end with status 5 and failCount 4.
        for (ResourceItem i : start(item("b", "p.zip", "0"), item("m", "none.zip", md5))) {
            await();
            assertEquals(5, i.status);
            assertEquals(4, i.failCount);
        }
    }

    @Test public void cancelledDownloadStaysCancelled() throws Exception {
        CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends 4 of the 8 promised bytes, then holds the rest until `go`, so the status can be
        // changed while the transfer is in flight.
        s.createContext("/", x -> {
            x.sendResponseHeaders(200, 8);
            x.getResponseBody().write(new byte[4]);
            x.getResponseBody().flush();
            sent.countDown();
            try {
                go.await();
                x.getResponseBody().write(new byte[4]);
            } catch (Exception e) {
            }
            x.close();
        });
        s.start();
        ResourceItem c = item("c", "http://127.0.0.1:" + s.getAddress().getPort() + "/", md5);
        start(c);
        assertTrue(sent.await(60, TimeUnit.SECONDS));
        // Set while the transfer is paused; once the last bytes and the callback arrive, the
        // status must still be 3.
        c.status = 3;
        go.countDown();
        await();
        s.stop(0);
        assertEquals(3, c.status);
    }
}

/*
 * Runs BookDownloadStartTask once against the stub server and once against a host that cannot
 * answer. It checks what reaches the calling activity's onApiResult. The Caller activity captures
 * the key and body it is handed. Each test waits until the key arrives, because the task finishes
 * in the background.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import unnamed.BookDownloadStartTask;

@RunWith(AppTestRunner.class)
public class BookDownloadStartTaskTest {

    /** Records what the task hands back, as every ASKActivity subclass's onApiResult receives it. */
    public static class Caller extends ASKActivity {
        String key;
        String body;

        @Override
        public void onApiResult(String apiMethod, String apiResult) {
            key = apiMethod;
            body = apiResult;
        }
    }

    @Test
    public void deliversTheSameKeyAndTheReplyBody() throws Exception {
        TestSupport.startServer();
        Caller caller = Robolectric.buildActivity(Caller.class).create().get();
        // new String makes a distinct object, so assertSame below proves the task hands back the
        // caller's own key instance, not just an equal string.
        String key = new String("isServerValid/1");
        new BookDownloadStartTask(key, "Users", "isServerValid", new JSONObject().put("mebtest", "input"), caller, false, 3000)
                .execute(TestSupport.API_URL);
        TestSupport.waitFor(() -> caller.key != null, 10000);
        assertSame(key, caller.key);
        assertTrue(caller.body, caller.body.endsWith("mebok"));
    }

    @Test
    public void failedCallDeliversEmptyBody() throws Exception {
        Caller caller = Robolectric.buildActivity(Caller.class).create().get();
        String key = new String("userLogout");
        new BookDownloadStartTask(key, "Users", "userLogout", new JSONObject(), caller, false)
                .execute("http://www.ebook-market.example:9/index.php");
        TestSupport.waitFor(() -> caller.key != null, 10000);
        assertSame(key, caller.key);
        assertEquals("", caller.body);
    }
}

/*
 * Tests the rating and review form for book 109 as reader2. setUp resets the stub server, signs
 * in, and builds StoreAddCommentActivity with the bookId extra, as the detail screen passes it.
 * One test submits half a star with text, waits for the form to finish with a success result, and
 * then reads the book's reviews back from the server through the form's own postForm call. The
 * other test submits nothing and expects a toast, no finish, and no result.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rating and reviewing a book (StoreAddCommentActivity), as the detail screen opens it. */
@RunWith(AppTestRunner.class)
public class StoreAddCommentTest {
    /**
     * Built afresh in setUp for each test, already signed in as reader2.
     */
    private StoreAddCommentActivity form;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader2", "secret2");
        form = Robolectric.buildActivity(StoreAddCommentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StoreAddCommentActivity.class).putExtra("bookId", 109))
                .setup().get();
    }

    @Test
    public void halfStarReviewIsSentAsAWholeStar() throws Exception {
        ((RatingBar) form.findViewById(R.id.ratingBarAdd)).setRating(0.5f);
        ((EditText) form.findViewById(R.id.reviewText)).setText("Good history");
        form.findViewById(R.id.submitButton).performClick();
        // Submitting waits on the server, so the form finishes only after the reply; the wait
        // allows 10 seconds.
        TestSupport.waitFor(form::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The detail screen reads success as the string "true" in the result intent, not as a
        // boolean.
        assertEquals("true", shadowOf(form).getResultIntent().getStringExtra("success"));

        // Asks for the first page of 10 reviews; the test expects the newest review to come first,
        // so index 0 is the one just sent.
        JSONObject ask = new JSONObject().put("book_id", 109).put("result_per_page", "10").put("page_no", "1");
        JSONObject newest = new JSONObject(form.postForm(TestSupport.API_URL, "MyBook", "getBookReviews", ask, 6000))
                .getJSONObject("data").getJSONArray("reviews").getJSONObject(0);
        assertEquals("Good history", newest.getString("review_detail"));
        // The 0.5 rating set above is expected to arrive as 1, a whole star.
        assertEquals(1, newest.getInt("rating"));
    }

    @Test
    public void emptyReviewIsRefused() {
        form.findViewById(R.id.submitButton).performClick();
        assertEquals("Please add a review or rating before submit", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // A refused submit sets no result at all, not even a cancel.
        assertTrue(shadowOf(form).getResultIntent() == null);
    }
}

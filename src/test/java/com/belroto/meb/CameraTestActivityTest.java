/*
 * Drives the scan tab with a signed-in reader. setUp fixes the camera's preview size at 640 by 480
 * and signals the preview surface. The tests then either feed synthetic frames through the camera
 * shadow's preview callback or type a code into the search field. The stub server answers each
 * lookup, and listed waits for the book list to fill before reading the first book's id. Frames
 * must match the configured preview size, since frame lays the code out using W and H.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookItem;

/** The store's scan tab (CameraTestActivity): camera frames and typed codes find books and promotions. */
@RunWith(AppTestRunner.class)
public class CameraTestActivityTest {
    private static final int W = 640;
    private static final int H = 480;
    private CameraTestActivity scan;
    private Camera camera;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The server is reset before signIn, so each test starts from the same server state.
        stubserver.StubServer.reset();
        TestSupport.signIn("reader2", "secret2");
        // with the extras of StoreTabViewActivity's scan tab
        scan = Robolectric.buildActivity(CameraTestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraTestActivity.class).putExtra("pageCache", "scanRoot")
                        .putExtra("pageId", 0).putExtra("tabSection", "all").putExtra("pageName", "Scan")).setup().get();
        camera = CameraTestActivity.getCamera(scan);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size must equal W by H, the dimensions that frame lays its pixels out for.
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        // the preview surface comes up, as on the device
        CameraPreview preview = (CameraPreview) ((FrameLayout) scan.findViewById(R.id.sk_preview)).getChildAt(0);
        preview.surfaceChanged(preview.getHolder(), 0, W, H);
    }

    /** A greyscale (Y800) camera frame showing the code on white. */
    static byte[] frame(String text, BarcodeFormat format, int w, int h) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, w, h);
        // W*H luma bytes followed by W*H/2 more, the size of a 4:2:0 frame; every byte starts at
        // 255, which is white.
        byte[] y = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(y, (byte) 255);
        // Centres the code: a 300 by 300 QR matrix gives left (640-300)/2 = 170 and top
        // (480-300)/2 = 90.
        int left = (W - code.getWidth()) / 2;
        int top = (H - code.getHeight()) / 2;
        for (int r = 0; r < code.getHeight(); r++) {
            for (int c = 0; c < code.getWidth(); c++) {
                // Row-major luma index; set modules become 0 (black) and unset ones 255.
                y[(top + r) * W + left + c] = code.get(c, r) ? 0 : (byte) 255;
            }
        }
        return y;
    }

    private int listed() {
        // Lookups finish in the background, so this waits until books has an entry before reading
        // the first one.
        TestSupport.waitFor(() -> !scan.books.isEmpty(), 10000);
        return ((BookItem) scan.books.get(0)).bookId;
    }

    @Test
    public void promoQrCodeListsThePromotedBookAndOpensItWithThePromo() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame("BOOKPROMO0000109", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals(109, listed());

        ListView list = (ListView) scan.findViewById(R.id.sk_id_book_list);
        // Clicking the first row should open the detail page, carrying the promo and article codes
        // from the lookup.
        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(scan).getNextStartedActivity();
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(109, detail.getIntExtra("bookId", 0));
        assertEquals("BOOKPROMO0000109", detail.getStringExtra("promo_code"));
        assertEquals("ART109", detail.getStringExtra("article_code"));
        assertEquals("", stubserver.StubServer.sentInClear());  // the token goes over https only
    }

    @Test
    public void isbnBarcodeFindsTheBook() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame("9786160000104", BarcodeFormat.EAN_13, 400, 160));
        assertEquals(104, listed());
    }

    @Test
    public void typedCodeIsSearchedWithTheSearchKey() {
        scan.searchEditText.setText("9786160000102");
        scan.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(102, listed());
    }

    @Test
    public void unknownPromoCodeIsReported() {
        scan.searchEditText.setText("NOSUCHPROMOCODE1");
        scan.findViewById(R.id.sk_id_search).performClick();
        // ProgressDialog is an AlertDialog too, so the wait skips the progress dialog shown during
        // the lookup and stops at the result alert.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        assertEquals("PromoCode not found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void resetResumesScanningAfterACode() throws Exception {
        shadowOf(camera).invokePreviewCallback(frame("9786160000104", BarcodeFormat.EAN_13, 400, 160));
        listed();
        // Decoding a code stops the preview, so later frames are not scanned until reset is
        // pressed.
        assertTrue(!shadowOf(camera).isPreviewing());

        scan.findViewById(R.id.sk_id_reset).performClick();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.sk_camera_overlay).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.sk_id_book_list).getVisibility());
    }
}

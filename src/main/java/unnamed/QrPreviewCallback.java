/*
 * Scans each camera preview frame for barcodes with the activity's ZBar scanner. On the first
 * frame with a hit, it stops the preview, writes the decoded text into the search box and starts a
 * search by that code.
 */
package unnamed;

import android.hardware.Camera;

import com.belroto.meb.CameraTestActivity;
import com.belroto.meb.GlobalVariables;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

// Scans preview frames for barcodes

public final class QrPreviewCallback implements Camera.PreviewCallback
{
    private CameraTestActivity activity;

    public QrPreviewCallback(CameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        // "Y800" makes ZBar read the buffer as width*height bytes of 8-bit grayscale. The
        // luminance plane at the start of a default NV21 preview frame supplies exactly that.
        Image image = new Image(size.width, size.height, "Y800");
        image.setData(data);

        int result = activity.scanner.scanImage(image);
        if (result != 0)
        {
            CameraTestActivity.setPreviewActive(activity, false);
            CameraTestActivity.getCamera(activity).setPreviewCallback(null);
            CameraTestActivity.getCamera(activity).stopPreview();

            // When several symbols are found, each one overwrites the text, so the search uses the
            // last.
            for (Symbol sym : activity.scanner.getResults())
            {
                activity.searchEditText.setText(sym.getData());
                CameraTestActivity.setPreviewPending(activity, true);
                GlobalVariables.logDebug();
            }

            // Disposition logic
            String result_string = activity.searchEditText.getText().toString();
            CameraTestActivity.searchByCode(activity, result_string);
        }
    }
}

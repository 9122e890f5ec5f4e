package unnamed;

import android.hardware.Camera;

import com.belroto.meb.CopyOfCameraTestActivity;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.Symbol;

// Scans preview frames for barcodes

public final class QrPreviewCallback implements Camera.PreviewCallback
{
    private CopyOfCameraTestActivity activity;

    public QrPreviewCallback(CopyOfCameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera)
    {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();

        // Y800 makes the scanner read the frame as 8-bit greyscale at the preview size.
        Image image = new Image(size.width, size.height, "Y800");
        image.setData(data);

        int result = activity.scanner.scanImage(image);
        // Nonzero means at least one symbol decoded; preview and callbacks stop first so no later
        // frame repeats the handling.
        if (result != 0)
        {
            CopyOfCameraTestActivity.setPreviewing(activity, false);
            CopyOfCameraTestActivity.getCamera(activity).setPreviewCallback(null);
            CopyOfCameraTestActivity.getCamera(activity).stopPreview();

            // With several symbols each overwrites the field, so only the last one's text is
            // handled.
            for (Symbol sym : activity.scanner.getResults())
            {
                activity.resultField.setText(sym.getData());
                CopyOfCameraTestActivity.setResultFound(activity, true);
                CopyOfCameraTestActivity.logState();
            }

            // Disposition logic
            String result_string = activity.resultField.getText().toString();
            CopyOfCameraTestActivity.handleScanResult(activity, result_string);
        }
    }
}

// Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (the ZBar Android library and its native
// libzbarjni are not served): it hands the Y800 frame to ZXing (com.google.zxing:core), which
// decodes QR codes and 1D barcodes (EAN-13/ISBN and others), trying the frame as it comes and
// turned a quarter, as the camera may hold a barcode either way.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
    private final List<Symbol> results = new ArrayList<Symbol>();

    /** ZBar's scan densities tune its native scanner; ZXing needs no such setting. */
    public void setConfig(int symbology, int config, int value) {
    }

    /** Decodes the frame; returns the number of symbols found (0 or 1). */
    public int scanImage(Image image) {
        results.clear();
        if (image.data == null || !"Y800".equals(image.format)
                || image.data.length < image.width * image.height) {
            return 0;
        }
        Result result = decode(image.data, image.width, image.height);
        if (result == null) {
            byte[] turned = new byte[image.width * image.height];
            for (int y = 0; y < image.height; y++) {
                for (int x = 0; x < image.width; x++) {
                    turned[x * image.height + (image.height - 1 - y)] = image.data[y * image.width + x];
                }
            }
            result = decode(turned, image.height, image.width);
        }
        if (result != null) {
            results.add(new Symbol(result.getText()));
        }
        return results.size();
    }

    public Iterable<Symbol> getResults() {
        return new ArrayList<Symbol>(results);
    }

    private static Result decode(byte[] luminance, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))), hints);
        } catch (NotFoundException e) {
            return null;
        }
    }
}

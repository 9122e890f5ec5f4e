// Stand-in for ZBar's net.sourceforge.zbar.Image (the ZBar Android library is not served):
// a camera frame of the given size and format; only "Y800" (8-bit greyscale, as the Y plane
// that leads an NV21 preview frame) is read.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}

// Stand-in for MuPDF's com.artifex.mupdf.MuPDFCore (MuPDF is a native renderer that cannot be had
// here): a plain stand-in with only the members the app calls. It hands one pack file (a PDF whose
// header and trailer bytes DownloadTask zeroed, protected with the book's key) to PDFBox for the
// page count, page size, page pictures and text search.
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class MuPDFCore {
    /** Offset of the page's visible box from the PDF origin, x and y. */
    public float d, e;

    private final PDDocument document;
    private final File folder;
    private final String pattern;
    private final String optKey;

    /** Opens pack packIdx, whose file name is name + ".meb" (name = the book's pattern + packIdx). */
    public MuPDFCore(String path, String name, String nativeBookId, String packIdx, String preOptKey, String optKey)
            throws Exception {
        this.folder = new File(path).getParentFile();
        this.pattern = name.substring(0, name.length() - packIdx.length());
        this.optKey = optKey;
        this.document = open(new File(path), optKey);
        if (document.getNumberOfPages() > 0) {
            PDRectangle box = document.getPage(0).getCropBox();
            d = box.getLowerLeftX();
            e = box.getLowerLeftY();
        }
    }

    /**
     * Puts back the "%PDF-1.x" header and "%%EOF" trailer that DownloadTask zeroes, then loads the
     * pack with the book's key; a wrong key throws.
     */
    private static PDDocument open(File file, String password) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length > 16 && isZero(bytes, 0, 8)) {
            System.arraycopy("%PDF-1.4".getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, 8);
        }
        if (bytes.length > 16 && isZero(bytes, bytes.length - 6, 5)) {
            System.arraycopy("%%EOF".getBytes(StandardCharsets.US_ASCII), 0, bytes, bytes.length - 6, 5);
        }
        return Loader.loadPDF(bytes, password == null ? "" : password);
    }

    private static boolean isZero(byte[] bytes, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (bytes[i] != 0) return false;
        }
        return true;
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    /** Page size in PDF points. */
    public PointF getPageSize(int page) {
        PDRectangle box = document.getPage(page).getCropBox();
        return new PointF(box.getWidth(), box.getHeight());
    }

    /** The picture of a page of this pack, width pixels wide. */
    public Bitmap drawPage(int page, int width) {
        try {
            float scale = width / getPageSize(page).x;
            BufferedImage image = new PDFRenderer(document).renderImage(page, scale);
            int w = image.getWidth(), h = image.getHeight();
            int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The boxes (PDF points, origin top left) where text occurs on a page of the book; page counts
     * across the book's packs, which lie beside this one in its folder. Null when none.
     */
    public RectF[] a(int page, String text) {
        if (text == null || text.length() == 0) return null;
        int first = 0;
        for (int pack = 0; ; pack++) {
            File file = new File(folder, pattern + pack + ".meb");
            if (!file.exists()) return null;
            try {
                // its own copy: searches run beside the page drawing
                PDDocument doc = open(file, optKey);
                try {
                    int count = doc.getNumberOfPages();
                    if (page < first + count) return search(doc, page - first, text);
                    first += count;
                } finally {
                    doc.close();
                }
            } catch (IOException ex) {
                return null;
            }
        }
    }

    private static RectF[] search(PDDocument doc, int page, String text) throws IOException {
        final StringBuilder chars = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String s, List<TextPosition> textPositions) {
                for (TextPosition p : textPositions) {
                    String u = p.getUnicode() == null ? "" : p.getUnicode();
                    for (int i = 0; i < u.length(); i++) {
                        chars.append(u.charAt(i));
                        positions.add(p);
                    }
                }
                chars.append(' ');
                positions.add(null);
            }
        };
        stripper.setSortByPosition(true);
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        stripper.getText(doc);
        String hay = chars.toString().toLowerCase();
        String needle = text.toLowerCase();
        List<RectF> boxes = new ArrayList<RectF>();
        for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
            RectF box = null;
            for (int i = at; i < at + needle.length(); i++) {
                TextPosition p = positions.get(i);
                if (p == null) continue;
                RectF r = new RectF(p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir(),
                        p.getXDirAdj() + p.getWidthDirAdj(), p.getYDirAdj());
                if (box == null) box = r; else box.union(r);
            }
            if (box != null) boxes.add(box);
        }
        return boxes.isEmpty() ? null : boxes.toArray(new RectF[0]);
    }

    /** Closes the pack. */
    public void b() {
        try {
            document.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}

/*
 * Part of the store's stand-in server (stubs/server, test class path only): makes the files the
 * server hands out from its data when they are asked for: a pack book's PDF packs (PDFBox), an
 * .mpub book (an EPUB zip), small PNG images (covers, banners, logos, media pictures), a short WAV
 * tone and a small MP4 header for media files.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

final class Files {
    private Files() {
    }

    /** Text printed on page p (1-based) of a pack book; the reader's search finds "searchword<p>". */
    static String pageText(String title, int p) {
        return title + " page " + p;
    }

    /**
     * One pack: pages [pack*packSize, min((pack+1)*packSize, pageCount)) as a PDF protected with the
     * book's key (PDFBox's standard security handler, the key as user password), or null past the end.
     */
    static byte[] packPdf(String title, int pageCount, int packSize, int pack, String key) throws IOException {
        int first = pack * packSize;
        if (pack < 0 || first >= pageCount) {
            return null;
        }
        int last = Math.min(first + packSize, pageCount);
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            for (int p = first; p < last; p++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.setNonStrokingColor(0.85f, 0.9f, 1f);
                    cs.addRect(20, 20, 260, 360);
                    cs.fill();
                    cs.setNonStrokingColor(0f, 0f, 0f);
                    cs.beginText();
                    cs.setFont(font, 16);
                    cs.newLineAtOffset(40, 340);
                    cs.showText(pageText(title, p + 1));
                    cs.newLineAtOffset(0, -30);
                    cs.setFont(font, 12);
                    cs.showText("searchword" + (p + 1));
                    cs.endText();
                }
            }
            StandardProtectionPolicy policy = new StandardProtectionPolicy(key, key, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** An EPUB zip: mimetype, container.xml, OPF with a spine, NCX and one XHTML file a chapter. */
    static byte[] mpub(String id, String title, String author, List<Map<String, Object>> chapters) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry me = new ZipEntry("mimetype");
            me.setMethod(ZipEntry.STORED);
            me.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            me.setCrc(crc.getValue());
            zip.putNextEntry(me);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int c = 1; c <= chapters.size(); c++) {
                Map<String, Object> ch = chapters.get(c - 1);
                String name = "chapter" + c + ".xhtml";
                manifest.append("<item id=\"ch").append(c).append("\" href=\"").append(name)
                        .append("\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("<itemref idref=\"ch").append(c).append("\"/>\n");
                nav.append("<navPoint id=\"np").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>")
                        .append(esc(str(ch.get("title")))).append("</text></navLabel><content src=\"").append(name)
                        .append("\"/></navPoint>\n");
                put(zip, "OEBPS/" + name, chapter(c, ch));
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + esc(title)
                    + "</dc:title><dc:creator>" + esc(author) + "</dc:creator><dc:identifier id=\"bookid\">book-" + id
                    + "</dc:identifier><dc:language>en</dc:language></metadata>\n"
                    + "<manifest>\n<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n" + manifest
                    + "</manifest>\n<spine toc=\"ncx\">\n" + spine + "</spine>\n</package>\n");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                    + "<head><meta name=\"dtb:uid\" content=\"book-" + id + "\"/></head>\n<docTitle><text>" + esc(title)
                    + "</text></docTitle>\n<navMap>\n" + nav + "</navMap>\n</ncx>\n");
        }
        return bytes.toByteArray();
    }

    private static String chapter(int c, Map<String, Object> ch) {
        String title = esc(str(ch.get("title")));
        StringBuilder body = new StringBuilder();
        body.append("<h1>").append(title).append("</h1>\n<p>").append(esc(str(ch.get("text"))));
        String note = str(ch.get("footnote"));
        if (!note.isEmpty()) {
            body.append("<a epub:type=\"noteref\" href=\"#fn").append(c).append("\">").append(1).append("</a>");
        }
        body.append("</p>\n");
        if (!note.isEmpty()) {
            body.append("<aside epub:type=\"footnote\" id=\"fn").append(c).append("\"><p>").append(esc(note))
                    .append("</p></aside>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n"
                + "<head><title>" + title + "</title></head>\n<body>\n" + body + "</body>\n</html>\n";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    /** A solid w x h PNG of colour rgb with a darker band across the middle (RGB, no alpha). */
    static byte[] png(int w, int h, int rgb) {
        try {
            int dark = (rgb >> 1) & 0x7f7f7f;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0);
                int c = (y > h / 3 && y < 2 * h / 3) ? dark : rgb;
                for (int x = 0; x < w; x++) {
                    raw.write(c >> 16);
                    raw.write((c >> 8) & 0xff);
                    raw.write(c & 0xff);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9))) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(ihdr);
            hd.writeInt(w);
            hd.writeInt(h);
            hd.write(new byte[] {8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        le(out, 36 + n, 4);
        writeAscii(out, "WAVEfmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        writeAscii(out, "data");
        le(out, n, 4);
        for (int k = 0; k < n; k++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * k / 8000.0)));
        }
        return out.toByteArray();
    }

    /** An MP4 file type box followed by an empty media data box (enough to be named and stored). */
    static byte[] mp4() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        be(out, 24);
        writeAscii(out, "ftypisom");
        be(out, 512);
        writeAscii(out, "isommp41");
        be(out, 8);
        writeAscii(out, "mdat");
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void le(ByteArrayOutputStream out, int v, int n) {
        for (int k = 0; k < n; k++) {
            out.write((v >> (8 * k)) & 0xff);
        }
    }

    private static void be(ByteArrayOutputStream out, int v) {
        for (int k = 3; k >= 0; k--) {
            out.write((v >> (8 * k)) & 0xff);
        }
    }
}

/*
 * Stand-in for Radaee PDF's Document (com.radaee.pdf), a commercial PDF engine whose native library
 * no registry serves. It only lets the app run: Open reads the file, checks that it is a PDF and
 * reads its pages' sizes from their /MediaBox (also inside compressed object streams), so viewers
 * can show each page as a plain placeholder. It reads no content and no annotations. Radaee refuses
 * to create, edit and save a document without an activated licence, and no licence is ever
 * activated here (Global.Init), so Create, NewPage, NewFontCID, NewForm, NewImage and Save are
 * refused: they return an error code, null or false, as the engine does.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

public class Document {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm.*?stream\\r?\\n", Pattern.DOTALL);
    /** US Letter in points, for a page whose size the file does not state. */
    private static final float[] LETTER = {612, 792};

    private String m_path;
    /** Width and height of each page, in points; null while no document is open. */
    private float[] m_sizes;

    public interface PDFFontDelegate {
        String GetExtFont(String collection, String fontName, int flags, int[] charset);
    }

    public static class DocFont {
    }

    public static class DocImage {
    }

    public static class DocForm {
        /** Refused: forms belong to editing. */
        public boolean SetContent(PageContent content, float x, float y, float w, float h) {
            return false;
        }
    }

    /**
     * Returns 0 when the file is a PDF with pages, -10 when it can't be read, -3 when it is no PDF
     * or no page is found. The password is not needed, since no content is decrypted.
     */
    public int Open(String path, String password) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return -10;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            return -3;
        }
        text += inflateObjectStreams(text);
        Matcher fallback = MEDIA_BOX.matcher(text);
        float[] inherited = fallback.find() ? boxSize(fallback) : LETTER;
        List<Float> sizes = new ArrayList<>();
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            Matcher box = MEDIA_BOX.matcher(dictionaryAround(text, page.start()));
            float[] size = box.find() ? boxSize(box) : inherited;
            sizes.add(size[0]);
            sizes.add(size[1]);
        }
        if (sizes.isEmpty()) {
            return -3;
        }
        m_sizes = new float[sizes.size()];
        for (int i = 0; i < m_sizes.length; i++) {
            m_sizes[i] = sizes.get(i);
        }
        m_path = path;
        return 0;
    }

    /** Refused without a licence: nothing is created, reported as access denied. */
    public int Create(String path) {
        return -10;
    }

    /** The engine's cache file; this stand-in caches nothing. */
    public void SetCache(String path) {
    }

    /** Fonts are looked up only when text is drawn, which this stand-in never does. */
    public void SetFontDel(PDFFontDelegate delegate) {
    }

    public int GetPageCount() {
        return m_sizes == null ? 0 : m_sizes.length / 2;
    }

    public Page GetPage(int pageno) {
        return m_sizes == null ? null : new Page();
    }

    public float GetPageWidth(int pageno) {
        return m_sizes[pageno * 2];
    }

    public float GetPageHeight(int pageno) {
        return m_sizes[pageno * 2 + 1];
    }

    /** The widest page width and the tallest page height. */
    public float[] GetPagesMaxSize() {
        float[] max = new float[2];
        for (int i = 0; m_sizes != null && i < m_sizes.length; i += 2) {
            max[0] = Math.max(max[0], m_sizes[i]);
            max[1] = Math.max(max[1], m_sizes[i + 1]);
        }
        return max;
    }

    /** Refused without a licence. */
    public Page NewPage(int pageno, float width, float height) {
        return null;
    }

    /** Refused without a licence. */
    public DocFont NewFontCID(String name, int style) {
        return null;
    }

    /** Refused without a licence. */
    public DocForm NewForm() {
        return null;
    }

    /** Refused without a licence. */
    public DocImage NewImage(Bitmap bitmap, boolean hasAlpha) {
        return null;
    }

    /** Refused without a licence: the file is left as it is. */
    public boolean Save() {
        return false;
    }

    public void Close() {
        m_sizes = null;
        m_path = null;
    }

    /** Keeps the open document's path, so that BundleRestore can open it again. */
    public static void BundleSave(Bundle bundle, Document doc) {
        bundle.putString("rdpdf_path", doc.m_path);
    }

    public static Document BundleRestore(Bundle bundle) {
        Document doc = new Document();
        return doc.Open(bundle.getString("rdpdf_path"), "") == 0 ? doc : null;
    }

    private static float[] boxSize(Matcher box) {
        return new float[]{
                Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    /** The innermost << >> dictionary that holds position at. */
    private static String dictionaryAround(String text, int at) {
        int start = 0;
        for (int i = at - 1, depth = 0; i > 0; i--) {
            if (text.startsWith(">>", i - 1)) {
                depth++;
                i--;
            } else if (text.startsWith("<<", i - 1)) {
                if (depth-- == 0) {
                    start = i - 1;
                    break;
                }
                i--;
            }
        }
        int end = text.length();
        for (int i = at, depth = 0; i < text.length() - 1; i++) {
            if (text.startsWith("<<", i)) {
                depth++;
                i++;
            } else if (text.startsWith(">>", i)) {
                if (depth-- == 0) {
                    end = i + 2;
                    break;
                }
                i++;
            }
        }
        return text.substring(start, end);
    }

    /** The inflated text of every Flate-compressed object stream, where page objects may be. */
    private static String inflateObjectStreams(String text) {
        StringBuilder inflated = new StringBuilder();
        Matcher stream = OBJECT_STREAM.matcher(text);
        while (stream.find()) {
            int end = text.indexOf("endstream", stream.end());
            if (end < 0) {
                break;
            }
            Inflater inflater = new Inflater();
            inflater.setInput(text.substring(stream.end(), end).getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                while (!inflater.finished() && !inflater.needsInput()) {
                    out.write(buffer, 0, inflater.inflate(buffer));
                }
            } catch (Exception e) {
                // not Flate-encoded: its objects stay unread
            }
            inflater.end();
            inflated.append(out.toString(StandardCharsets.ISO_8859_1));
        }
        return inflated.toString();
    }
}

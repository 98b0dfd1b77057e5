/*
 * Stand-in for Radaee PDF's Page (com.radaee.pdf), a page of a document of a commercial PDF engine
 * whose native library no registry serves. The Document stand-in reads no annotations, so a page
 * has none; adding resources, content and annotations is editing, which Radaee refuses without an
 * activated licence, and is refused here (no licence is ever activated).
 */
package com.radaee.pdf;

public class Page {

    public static class Annotation {
        private String m_subject;
        private String m_text;
        private float m_strokeWidth;
        private int m_strokeColor;

        public String GetPopupSubject() {
            return m_subject;
        }

        /** Refused without a licence. */
        public boolean SetPopupSubject(String subject) {
            return false;
        }

        /** Refused without a licence. */
        public boolean SetLocked(boolean locked) {
            return false;
        }

        public String GetPopupText() {
            return m_text;
        }

        public float GetStrokeWidth() {
            return m_strokeWidth;
        }

        public int GetStrokeColor() {
            return m_strokeColor;
        }
    }

    /** Loads the page's objects; there are none to load here. */
    public void ObjsStart() {
    }

    public int GetAnnotCount() {
        return 0;
    }

    public Annotation GetAnnot(int index) {
        return null;
    }

    /** Refused without a licence. */
    public ResFont AddResFont(Document.DocFont font) {
        return null;
    }

    /** Refused without a licence. */
    public ResImage AddResImage(Document.DocImage image) {
        return null;
    }

    /** Refused without a licence. */
    public ResForm AddResForm(Document.DocForm form) {
        return null;
    }

    /** Refused without a licence. */
    public boolean AddContent(PageContent content, boolean flush) {
        return false;
    }

    /** Refused without a licence. */
    public boolean AddAnnotBitmap(Document.DocImage image, float[] rect) {
        return false;
    }

    public void Close() {
    }
}

/*
 * Stand-in for Radaee PDF's PDFViewThumb (com.radaee.view) of a commercial PDF engine whose native
 * library no registry serves: only its listener for a tapped thumbnail (see
 * com.radaee.util.PDFThumbView).
 */
package com.radaee.view;

public class PDFViewThumb {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}

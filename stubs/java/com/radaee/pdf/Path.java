/*
 * Stand-in for Radaee PDF's Path (com.radaee.pdf), a vector path for page content of a commercial
 * PDF engine whose native library no registry serves. It is only ever handed to
 * PageContent.FillPath, whose content can't reach a page without a licence, so it keeps nothing.
 */
package com.radaee.pdf;

public class Path {
    public void MoveTo(float x, float y) {
    }

    public void LineTo(float x, float y) {
    }

    public void ClosePath() {
    }
}

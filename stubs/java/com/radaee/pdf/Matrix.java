/*
 * Stand-in for Radaee PDF's Matrix (com.radaee.pdf), a transform for page content of a commercial
 * PDF engine whose native library no registry serves. It is only ever handed to
 * PageContent.GSSetMatrix, whose content can't reach a page without a licence, so it keeps nothing.
 */
package com.radaee.pdf;

public class Matrix {
    public Matrix(float sx, float sy, float x0, float y0) {
    }

    public void Destroy() {
    }
}

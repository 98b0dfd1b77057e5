/*
 * Stand-in for Radaee PDF's PageContent (com.radaee.pdf), a page content stream being built for a
 * commercial PDF engine whose native library no registry serves. Page.AddContent, the only way a
 * content stream reaches a page, is refused without a licence, so nothing built here is ever
 * written and the stand-in keeps nothing.
 */
package com.radaee.pdf;

public class PageContent {
    public void Create() {
    }

    public void Destroy() {
    }

    public void GSSave() {
    }

    public void GSRestore() {
    }

    public void GSSetMatrix(Matrix matrix) {
    }

    public void SetFillColor(int color) {
    }

    public void FillPath(Path path, boolean winding) {
    }

    public void DrawForm(ResForm form) {
    }

    public void DrawImage(ResImage image) {
    }

    public void TextBegin() {
    }

    public void TextEnd() {
    }

    public void TextSetFont(ResFont font, float size) {
    }

    public void TextSetCharSpace(float space) {
    }

    public void TextSetWordSpace(float space) {
    }

    public void TextSetLeading(float leading) {
    }

    public void TextSetRenderMode(int mode) {
    }

    public void DrawText(String text) {
    }
}

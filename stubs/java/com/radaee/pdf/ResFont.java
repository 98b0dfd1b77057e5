/*
 * Stand-in for Radaee PDF's ResFont (com.radaee.pdf), a page's handle to a font resource of a
 * commercial PDF engine whose native library no registry serves. Page.AddResFont, which hands it
 * out, is refused without a licence, so there is never one.
 */
package com.radaee.pdf;

public class ResFont {
}

/*
 * Stand-in for Radaee PDF's ResImage (com.radaee.pdf), a page's handle to an image resource of a
 * commercial PDF engine whose native library no registry serves. Page.AddResImage, which hands it
 * out, is refused without a licence, so there is never one.
 */
package com.radaee.pdf;

public class ResImage {
}

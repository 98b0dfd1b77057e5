/*
 * Stand-in for Radaee PDF's ResForm (com.radaee.pdf), a page's handle to a form resource of a
 * commercial PDF engine whose native library no registry serves. Page.AddResForm, which hands it
 * out, is refused without a licence, so there is never one.
 */
package com.radaee.pdf;

public class ResForm {
}

/*
 * Stand-in for Radaee PDF's VPage (com.radaee.view), a page as shown in a reader view of a
 * commercial PDF engine whose native library no registry serves. Listeners receive it; the
 * placeholder layouts hand out none.
 */
package com.radaee.view;

public class VPage {
}

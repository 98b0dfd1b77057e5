/*
 * Declares an empty class in this package, with no members.
 */
package com.bravilin.qx.web;

public class qxweb {
}

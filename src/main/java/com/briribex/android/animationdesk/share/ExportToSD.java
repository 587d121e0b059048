/*
 * Declares an empty public class in the share package with no members.
 */
package com.briribex.android.animationdesk.share;

public class ExportToSD {
}

/*
 * Exposes one permission name string as a nested compile-time constant.
 */
package com.briribex.android.animationdesk;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.briribex.android.animationdesk.permission.C2D_MESSAGE";
	}
}

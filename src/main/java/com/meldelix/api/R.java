package com.meldelix.api;

public final class R {
	// Resources
	public static final class string {
		public static final int app_name = 0x7f070005;
	}
}

package com.midavex;

public final class R {
	private R() {
	}

	public static final class drawable {
		private drawable() {
		}

		public static int midavex_icon = 2131099734;
	}

}

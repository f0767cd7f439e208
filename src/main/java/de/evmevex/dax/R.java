package de.evmevex.dax;

public final class R {

	private R() {
	}

	public static final class drawable {
		public static int ic_launcher = 0x7f040006;

		private drawable() {
		}
	}
}

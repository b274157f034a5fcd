package jp.co.zenvanex.omotenashi.resources;

public final class R {

	private R() {}

	public static final class drawable {

		private drawable() {}

		public static final int push_icon = 0x7f040022;
	}

	public static final class xml {

		private xml() {}

		public static final int provider_paths = 0x7f0c0002;
	}
}

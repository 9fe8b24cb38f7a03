package com.selletix.customviews;

public final class R {

	private R() {}
	
	public static final class attr {
		public static final int minTextSize=0x7f0100e9;
		public static final int precision=0x7f0100ea;
		public static final int sizeToFit=0x7f0100eb;

		private attr() {}
	}

	public static final class drawable {
		public static final int ic_launcher=0x7f0200e3;

		private drawable() {}
	}

	public static final class styleable {
		public static final int AutofitTextView_minTextSize=0;
		public static final int AutofitTextView_precision=1;
		public static final int AutofitTextView_sizeToFit=2;
		public static final int[] AutofitTextView = new int[] { R.attr.minTextSize, R.attr.precision, R.attr.sizeToFit };

		private styleable() {}
	}
}

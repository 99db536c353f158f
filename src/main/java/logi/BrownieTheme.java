/*
 * Maps an integer colour code to a button theme and to a button drawable. Each Theme pairs a
 * background colour resource with a font colour resource and a light flag.
 */
package logi;

import com.jalnovia.brownie.R;

public class BrownieTheme {
	public enum Theme {

		/**
		 * Only white and beige are light themes, and those two pair with black text; every other
		 * theme uses white text.
		 */
		THEME_WHITE(R.color.btn_white, R.color.black, true),
		THEME_ALLOY(R.color.btn_alloy, R.color.white, false),
		THEME_TEAL(R.color.btn_teal, R.color.white, false),
		THEME_CORAL(R.color.btn_coral, R.color.white, false),
		THEME_BEIGE(R.color.btn_beige, R.color.black, true),
		THEME_GRAPHITE(R.color.btn_graphite, R.color.white, false),
		THEME_BLUE(R.color.btn_blue, R.color.white, false),
		THEME_YELLOW(R.color.btn_yellow, R.color.white, false);
		private int fontColor;
		private int bgColor;
		private boolean isLightTheme;

		Theme(int res, int fontColor, boolean isLightTheme) {
			this.fontColor = fontColor;
			bgColor = res;
			this.isLightTheme = isLightTheme;
		}

		public int getFontColor() {
			return fontColor;
		}

		public int getBgColor() {
			return bgColor;
		}

		public boolean isLightTheme() {
			return isLightTheme;
		}
	}

	/**
	 * Codes 0 to 7 select a theme in declaration order; any other code, negatives included, falls
	 * back to white.
	 */
	public static Theme getTheme(int colorCode) {
		switch (colorCode) {
			case 0:
				return Theme.THEME_WHITE;
			case 1:
				return Theme.THEME_ALLOY;
			case 2:
				return Theme.THEME_TEAL;
			case 3:
				return Theme.THEME_CORAL;
			case 4:
				return Theme.THEME_BEIGE;
			case 5:
				return Theme.THEME_GRAPHITE;
			case 6:
				return Theme.THEME_BLUE;
			case 7:
				return Theme.THEME_YELLOW;
			default:
				return Theme.THEME_WHITE;
		}
	}

	/**
	 * Uses the same code order as getTheme, so one code gives a matching theme and drawable;
	 * unknown codes also give white.
	 */
	public static int getButtonResID(int colorCode) {
		switch (colorCode) {
			case 0:
				return R.drawable.brownie_white;
			case 1:
				return R.drawable.brownie_alloy;
			case 2:
				return R.drawable.brownie_teal;
			case 3:
				return R.drawable.brownie_coral;
			case 4:
				return R.drawable.brownie_beige;
			case 5:
				return R.drawable.brownie_graphite;
			case 6:
				return R.drawable.brownie_blue;
			case 7:
				return R.drawable.brownie_yellow;
			default:
				return R.drawable.brownie_white;
		}
	}
}

package resources;

import com.SolviLin.Takbir.Hari.Raya.Idul.Fitri.R;

/** The styleables the app's own views read; each holds one attribute, read as index 0. */
public final class Styleable {
	public static final int[] TintableImageView = R.styleable.TintableImageView;
	public static final int[] SlidingPanel = R.styleable.SlidingPanel;
}

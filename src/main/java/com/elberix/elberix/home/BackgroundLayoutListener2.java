/*
 * Keeps the home screen's layout in step with its measured size. After every global layout it
 * sizes both connection buttons from the rotating switch's width. When the tiled background view's
 * size has changed, it reloads the plain and tiled backgrounds in the colour of the fragment's
 * last connection level. It reads and writes HomeFragment fields directly. The cached
 * backgroundWidth and backgroundHeight start at 0, so the first layout with a real size always
 * triggers a load.
 */
package com.elberix.elberix.home;

import android.graphics.Bitmap;
import android.view.ViewTreeObserver;

import com.elberix.elberix.BitmapLoader;
import com.elberix.elberix.R;

final class BackgroundLayoutListener2 implements ViewTreeObserver.OnGlobalLayoutListener {
	final HomeFragment home;

	BackgroundLayoutListener2(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onGlobalLayout() {
		// Resize the connection buttons.
		int w = (int) (home.rotatingSwitch.getWidth() * 0.25f);
		// Both buttons get a quarter of the switch width by a tenth of it, truncated to whole
		// pixels; a 401-pixel switch gives 100 by 40.
		int h = (int) (home.rotatingSwitch.getWidth() * 0.1f);
		home.connectionButtonOn.getLayoutParams().width = w;
		home.connectionButtonOn.getLayoutParams().height = h;
		home.connectionButtonOff.getLayoutParams().width = w;
		home.connectionButtonOff.getLayoutParams().height = h;

		// Reloading only on a size change keeps this from decoding bitmaps on every layout pass.
		// The cached size is updated after the switch, even for levels that pick no image.
		if (home.backgroundWidth != home.backgroundRepeat.getWidth() || home.backgroundHeight != home.backgroundRepeat.getHeight()) {
			switch (home.connectionLevel) {
				case LEVEL_CONNECTED :
					home.background.setImageResource(R.drawable.bg_green);
					home.backgroundRepeat.setImageDrawable(BitmapLoader.loadDrawable(home.getResources(), home.backgroundRepeat, R.drawable.bg_green_repeatx, home.getActivity().getClass()
							.getName()
							+ String.valueOf(home.getResources().getConfiguration().orientation), Bitmap.Config.ARGB_8888, false));
					break;

				case LEVEL_CONNECTING_NO_SERVER_REPLY_YET :
				case LEVEL_CONNECTING_SERVER_REPLIED :
				case LEVEL_WAITING_FOR_USER_INPUT :
					home.background.setImageResource(R.drawable.bg_orange);
					home.backgroundRepeat.setImageDrawable(BitmapLoader.loadDrawable(home.getResources(), home.backgroundRepeat, R.drawable.bg_orange_repeatx, home.getActivity().getClass()
							.getName()
							+ String.valueOf(home.getResources().getConfiguration().orientation), Bitmap.Config.ARGB_8888, false));
					break;

				case LEVEL_AUTH_FAILED :
				case LEVEL_NOTCONNECTED :
					home.background.setImageResource(R.drawable.bg_blue);
					home.backgroundRepeat.setImageDrawable(BitmapLoader.loadDrawable(home.getResources(), home.backgroundRepeat, R.drawable.bg_blue_repeatx, home.getActivity().getClass()
							.getName()
							+ String.valueOf(home.getResources().getConfiguration().orientation), Bitmap.Config.ARGB_8888, false));
					break;
				default :
					break;
			}

			home.backgroundWidth = home.backgroundRepeat.getWidth();
			home.backgroundHeight = home.backgroundRepeat.getHeight();
		}
	}
}

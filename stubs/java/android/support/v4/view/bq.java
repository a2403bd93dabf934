// Stand-in for support-v4's page-change listener (obfuscated name bq): b(int) is the page-selected
// call; scrolling is ignored.
package android.support.v4.view;

public interface bq extends ViewPager.OnPageChangeListener {
	void b(int position);

	@Override
	default void onPageSelected(int position) {
		b(position);
	}

	@Override
	default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	default void onPageScrollStateChanged(int state) {
	}
}

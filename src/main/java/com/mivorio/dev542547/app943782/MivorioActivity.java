/*
 * Gives every audio screen a fixed start-up order. onCreate builds the views through the
 * subclass's setContentView and then shows or hides the action bar. onPostCreate later reports the
 * theme's primary colour and fires the ad hook. Up navigation and ParentChecker both find a parent
 * by trying the names from getParentClassNamesArray in order. The Up arrow itself follows
 * isParentReachable, which is false unless a screen overrides it.
 */
package com.mivorio.dev542547.app943782;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. onCreate shows the screen's content view and sets up the theme's
 * action bar, with the Up arrow only when a parent screen exists in the app. Once the screen's own
 * onCreate has finished, the toolbar colours are reported through onToolbarSwatchReady and
 * onDelayedAdLoad is called once.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether Up can reach a parent screen: true when a class named in
	 * getParentClassNamesArray() exists in the app. It holds no state, so one instance can be
	 * shared by every screen. The style is not used.
	 */
	public static class ParentChecker {
		public boolean isReachable(MivorioActivity activity, String style) {
			return findParent(activity.getParentClassNamesArray()) != null;
		}
	}

	// Returns the first named class that exists, or null.
	static Class<?> findParent(String[] classNames) {
		// Order matters. With names {X, Y}, where X does not load, Y's class is returned, and
		// Class.forName also initialises that class.
		for (String name : classNames) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Not in the app; try the next one.
			}
		}
		// This is also reached for the base's empty array.
		return null;
	}

	/**
	 * Sets the screen's content view. onCreate calls it, so the screen's views exist when
	 * super.onCreate returns.
	 */
	protected abstract void setContentView();

	/**
	 * Only this decides the Up arrow in onCreate. The base never asks ParentChecker or findParent
	 * for it.
	 */
	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * findParent tries these names in order. The base returns a new empty array, so it has no
	 * parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	// Of the next five, the base reads only isToolbarEnabled. The analytics getters feed nothing:
	// no analytics is sent.
	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returning false hides the action bar in onCreate instead of setting its Up arrow.
	 */
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	/**
	 * Receives the toolbar's background and foreground colours once the screen's onCreate has
	 * finished. -1 means the colour is not supplied.
	 */
	protected void onToolbarSwatchReady(int bkgndColor, int fgColor) {
	}

	/**
	 * Called once, after the screen has started. Screens load their banner again here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		// The theme already gives the window an action bar; it serves as the toolbar.
		ActionBar actionBar = getSupportActionBar();
		// This is null when the theme gives the window no action bar. Then neither the Up arrow
		// nor hiding is applied.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	// Runs after the screen's onCreate and onStart.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The controls take the toolbar's background; their foreground stays the toolbar theme's.
		int background = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// A resolved 0 is sent as -1, "not supplied". The foreground is always sent as -1.
		onToolbarSwatchReady(background != 0 ? background : -1, -1);
		// onPostCreate runs once per created instance, so a screen recreated after a configuration
		// change gets this call again.
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The title is a string resource id. Without an action bar the call does nothing.
			actionBar.setTitle(resId);
		}
	}

	/**
	 * The screen has already inflated its menu. The base adds nothing, whatever the flag, and
	 * returns true so the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	// Up goes to the first parent screen that exists.
	@Override
	public Intent getSupportParentActivityIntent() {
		Class<?> parent = findParent(getParentClassNamesArray());
		// A class that loads gets an explicit Intent. Otherwise the support library's default is
		// used, which reads the parent declared in the manifest.
		return parent != null ? new Intent(this, parent) : super.getSupportParentActivityIntent();
	}
}

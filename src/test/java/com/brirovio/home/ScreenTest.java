package com.brirovio.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirovio.AppTest;

import org.robolectric.Robolectric;

/** Following the app from screen to screen and reading what a screen shows. */
abstract class ScreenTest extends AppTest {

	/** Clicks the view and builds the activity that the click started. */
	static Activity follow(Activity from, int id) {
		from.findViewById(id).performClick();
		return started(from);
	}

	/** Builds the activity that from started last, from the intent it was started with. */
	static Activity started(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The list's row at position (header rows count), as the list would show it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The resource the view's background was made from. */
	static int background(Activity screen, int id) {
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}
}

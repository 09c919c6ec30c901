package com.brirovio.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.brirovio.AppTest;


/** Following the app from screen to screen and reading what a screen shows. */
abstract class ScreenTest extends AppTest {

	/** Clicks the view and builds the activity that the click started. */
	static Activity follow(Activity from, int id) {
		from.findViewById(id).performClick();
		// The click must start an activity, which is then built and returned.
		return started(from);
	}

	/** The list's row at position (header rows count), as the list would show it. */
	static View row(ListView list, int position) {
		// A null convertView makes a fresh row from the adapter's current data, whether or not it
		// is on screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** The resource the view's background was made from. */
	static int background(Activity screen, int id) {
		// Works only for drawables that were made from a resource.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}
}

/*
 * Opens every activity declared for the package, each main tab's fragment, the loading dialog and
 * the self-image popup. assertInjected then checks by reflection that each @ViewInject field got a
 * view. Bluetooth is enabled and a user signed in first, so the screens start in a signed-in state
 * with the adapter on.
 */
package com.brirovio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.brirovio.AppTest;
import com.brirovio.activity.MeSelf;
import com.brirovio.utils.DialogUtils;
import com.brirovio.xiaoer.R;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Every screen, dialog and popup opens with the views its code looks up, none failing for a missing resource. */
public class ScreensTest extends AppTest {

	@Test
	public void everyScreenOpensWithTheViewsItsCodeLooksUp() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		signIn("13800000001", "123456");
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.brirovio.xiaoer", PackageManager.GET_ACTIVITIES).activities;
		// Fixes the number of declared activities, so adding or removing one fails here until the
		// count is updated, rather than leaving a screen out of the loop unnoticed.
		assertEquals(19, activities.length);
		for (ActivityInfo info : activities) {
			// Every activity gets the same intent carrying a "position" extra of "1", so screens
			// that read that extra find a value.
			Intent intent = new Intent().putExtra("position", "1");
			Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
					.setup().get();
			idleUntil(() -> true);
			assertInjected(activity);
		}

		FragmentActivity main = Robolectric.buildActivity(com.brirovio.activity.MainActivity.class).setup().get();
		// Home is clicked last, after share and me. The fragment now in R.id.fl is checked after
		// each click.
		for (int tab : new int[] { R.id.rb_share, R.id.rb_me, R.id.rb_home }) {
			main.findViewById(tab).performClick();
			idleUntil(() -> true);
			Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fl);
			if (fragment instanceof HomeFragment) {
				((HomeFragment) fragment).showDialog(); // the visitor dialog's views are injected fields too
			}
			assertInjected(fragment);
		}
		DialogUtils.createLoadingDialog(main).show();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Activity meSelf = Robolectric.buildActivity(MeSelf.class).setup().get();
		meSelf.findViewById(R.id.ib_selfimg).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	private static void assertInjected(Object screen) throws IllegalAccessException {
		// Walks from the concrete class up to, but not including, Activity or Fragment, so
		// injected fields declared in app superclasses are checked too and framework classes are
		// skipped.
		for (Class<?> type = screen.getClass(); type != Activity.class && type != Fragment.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.isAnnotationPresent(ViewInject.class)) {
					// The field may be private; setAccessible lets get read it. A failure message
					// reads as the class's simple name, a dot and the field name.
					field.setAccessible(true);
					assertNotNull(type.getSimpleName() + "." + field.getName(), field.get(screen));
				}
			}
		}
	}
}

/*
 * Checks the profile screen opened from the main screen's me tab. Nickname and avatar changes must
 * reach the BackendStub server and show on a later sign-in. A password change is accepted only
 * with the right old password. Empty, short or wrong input is refused with a toast, and nothing is
 * saved. openMeSelf() and middle() are shared by the tests.
 */
package com.brirovio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MeSelf;
import com.brirovio.xiaoer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics, so middle() reads real pixels from the drawn avatar.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyInfoTest extends AccountTest {

	private static MeSelf openMeSelf(MainActivity main) throws Exception {
		main.findViewById(R.id.rb_me).performClick();
		idleUntil(() -> true);
		main.findViewById(R.id.rl_me_self).performClick();
		return started(main);
	}

	/** The colour in the middle of the image view's picture, once its fade-in (a second) is over. */
	private static int middle(ImageView view) {
		// Advances the clock a second so the fade-in has ended and the drawable shows the final
		// picture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// An 8 by 8 bitmap is enough: the drawable is scaled into it and pixel (4, 4) is its
		// middle.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Drawable d = view.getDrawable();
		d.setBounds(0, 0, 8, 8);
		d.draw(new Canvas(b));
		return b.getPixel(4, 4);
	}

	@Test
	public void myInfoShownAndSavedWithAnAvatar() throws Exception {
		ActivityController<MainActivity> c = openMain("13800000001");
		MainActivity main = c.get();
		MeSelf me = openMeSelf(main);
		assertEquals("张伟", text(main, R.id.tv_me_honey));
		assertEquals("13800000001", text(main, R.id.tv_me_tel));
		assertEquals("张伟", text(me, R.id.et_me_honey));
		assertEquals("13800000001", text(me, R.id.tv_me_phone_detail));
		me.findViewById(R.id.ib_selfimg).performClick();
		// The avatar button opens a popup window; its photo button starts the pick intent checked
		// below.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_photo_btn).performClick();
		Intent pick = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 20 by 20 red PNG in the cache directory is returned as the picked photo.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result is delivered against the same pick intent, as the system would.
		shadowOf(me).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		idleUntil(() -> "头像上传成功".equals(toast()));
		type(me, R.id.et_me_honey, "张大伟");
		me.findViewById(R.id.btn_change_selfinfo).performClick();
		idleUntil(me::isFinishing);
		assertEquals("张大伟", server.user("13800000001").name);
		// Pausing and resuming lets the main screen refill the me tab from the saved profile.
		c.pause().resume();
		assertEquals("张大伟", text(main, R.id.tv_me_honey));
		// A second sign-in builds a fresh main screen. A red avatar proves that the uploaded
		// picture came back from the server.
		MainActivity again = openMain("13800000001").get();
		again.findViewById(R.id.rb_me).performClick();
		idleUntil(() -> middle(again.findViewById(R.id.iv_me_icon)) == Color.RED);
		assertEquals("张大伟", text(again, R.id.tv_me_honey));
	}

	/** Tapping the password row's field opens the old and new password fields. */
	@Test
	public void changePasswordCheckedByTheServer() throws Exception {
		MeSelf me = openMeSelf(openMain("13800000001").get());
		View field = me.findViewById(R.id.et_pwd);
		int[] at = new int[2];
		// Real touch events at 20 px inside the field's window position, a down and an up at the
		// same point, so the field's touch handling runs instead of performClick.
		field.getLocationInWindow(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			me.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 20, at[1] + 20, 0));
		}
		idleUntil(() -> me.findViewById(R.id.rl_old_pwd).isShown());
		type(me, R.id.et_old_pwd, "123456");
		type(me, R.id.et_new_pwd, "abcdef");
		me.findViewById(R.id.btn_change_selfinfo).performClick();
		idleUntil(me::isFinishing);
		assertEquals("abcdef", server.user("13800000001").password);
	}

	@Test
	public void myInfoRefusals() throws Exception {
		MeSelf me = openMeSelf(openMain("13800000001").get());
		type(me, R.id.et_me_honey, "");
		me.findViewById(R.id.btn_change_selfinfo).performClick();
		assertEquals("昵称不能为空", toast());
		type(me, R.id.et_me_honey, "张伟");
		me.findViewById(R.id.rl_pwd_change).performClick();
		// Each row is old password, new password and expected toast; the last row is well formed
		// and refused by the server.
		String[][] cases = { { "", "abcdef", "旧密码不能为空" }, { "123456", "", "新密码不能为空" },
				{ "123456", "abcde", "新密码至少为6位" }, { "654321", "abcdef", "原密码错误" } };
		for (String[] p : cases) {
			type(me, R.id.et_old_pwd, p[0]);
			type(me, R.id.et_new_pwd, p[1]);
			me.findViewById(R.id.btn_change_selfinfo).performClick();
			idleUntil(() -> p[2].equals(toast()));
		}
		// After all refusals the screen stays open and the server keeps the old password.
		assertFalse(me.isFinishing());
		assertEquals("123456", server.user("13800000001").password);
	}
}

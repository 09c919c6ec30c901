/*
 * Walks the lists and pages behind the home and me tabs. Notices and open logs page by load-more
 * and refresh by a pull. Key rows expand, and a community row finishes with a result only when the
 * share form opened it. The four lists show empty views when there is no data, and the settings
 * switches persist across rebuilds. About, help and the user agreement also open. tab signs in and
 * clicks a tab. pull and emptyNextPage are shared by the two paged lists, and emptyNextPage ends
 * by routing requests back through server.
 */
package com.brirovio.home;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.brirovio.activity.About;
import com.brirovio.activity.AddFamilyKey;
import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MeCommunity;
import com.brirovio.activity.MeHelp;
import com.brirovio.activity.MeKey;
import com.brirovio.activity.MeSettings;
import com.brirovio.activity.MeUser;
import com.brirovio.activity.MyLoginActivity;
import com.brirovio.activity.OpenDoorLogs;
import com.brirovio.activity.SysMsg;
import com.brirovio.activity.SysMsgDetail;
import com.brirovio.xiaoer.R;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendStub;

/** Notices, open logs, keys, communities, settings and the pages behind the "me" tab. */
public class ListsTest extends ScreenTest {

	/** Signs in and shows the tab. */
	private static Activity tab(String mobile, int tab) {
		// Idling after the tab click lets the tab's fragment load before the caller uses the
		// returned activity.
		Activity main = Robolectric.buildActivity(MainActivity.class, signIn(mobile, "123456")).setup().get();
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Pulls the list down past its header and lets go. */
	private static void pull(ListView list) {
		// All events share one timestamp. The touch goes down at y 10, moves in steps of 30 to y
		// 600 (20 moves) and lifts there, well past the header.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 600; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Loads more, and the next page comes back empty: the rows stay, and loading more stops. */
	private void emptyNextPage(Activity screen, ListView list) throws IOException {
		// The row count before loading is kept to show that an empty page adds nothing.
		int rows = list.getCount();
		View more = screen.findViewById(R.id.contentView);
		answerAll("{\"status_code\":\"1\",\"message\":\"获取成功\",\"data\":[]}", UTF_8);
		more.performClick();
		// The wait ends when the load-more view hides or the no-data view shows. The assertions
		// then require the first: list still shown, count unchanged, load-more gone.
		idleUntil(() -> more.getVisibility() == View.GONE || screen.findViewById(R.id.tv_nodata).isShown());
		assertTrue(list.isShown());
		assertEquals(rows, list.getCount());
		assertEquals(View.GONE, more.getVisibility());
		// Routes requests back through server so later steps see its data again.
		server.useAsProxy();
	}

	@Test
	public void noticesPageRefreshAndOpenTheirDetail() throws IOException {
		Activity notices = follow(tab("13800000001", R.id.rb_home), R.id.ib_msg);
		ListView list = notices.findViewById(R.id.lv_msg);
		// Counts include header rows. The first page gives 22, and one load-more click gives 25,
		// after which the load-more view is gone.
		idleUntil(() -> list.getCount() == 22);
		assertEquals("安全提示（第23期）", text(row(list, 1), R.id.tv_msg_title));
		notices.findViewById(R.id.contentView).performClick();
		idleUntil(() -> list.getCount() == 25);
		assertEquals("电梯检修（第1期）", text(row(list, 23), R.id.tv_msg_title));
		assertEquals(View.GONE, notices.findViewById(R.id.contentView).getVisibility());
		// Pulling refreshes the list back to the first page's 22 rows before the empty-page check.
		pull(list);
		idleUntil(() -> list.getCount() == 22);
		emptyNextPage(notices, list);

		// Position 1 is the row whose title was checked above, so the detail must show that
		// notice's title, date and HTML body.
		list.performItemClick(null, 1, 0);
		Activity detail = started(notices);
		idleUntil(() -> text(detail, R.id.tv_msg_detail_title).equals("安全提示（第23期）"));
		assertTrue(text(detail, R.id.tv_msg_detail_time).startsWith("2024-06-12"));
		String html = shadowOf((WebView) detail.findViewById(R.id.wb_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.startsWith("<h3>安全提示（第23期）</h3><p>"));
		// Rebuilding the detail from the same intent while every request gets a sign-in refusal
		// must show that refusal as a toast.
		answerAll("{\"status_code\":\"-1\",\"message\":\"请先登录\"}", UTF_8);
		Robolectric.buildActivity(SysMsgDetail.class, detail.getIntent()).setup();
		idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void openLogsPageByLastIdEvenAfterAFailedFirstLoad() throws IOException {
		Activity me = tab("13800000001", R.id.rb_me);
		// Setting the JVM proxy port to 1 makes the first load fail with a connection error.
		// useAsProxy then restores the route, and load-more must still fetch the first page.
		System.setProperty("http.proxyPort", "1");
		Activity logs = follow(me, R.id.rl_opendoor_logs);
		idleUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		server.useAsProxy();
		ListView list = logs.findViewById(R.id.lv_open_door_logs);
		logs.findViewById(R.id.contentView).performClick();
		// The first page brings 27 rows and the second 32, after which load-more hides. Pull and
		// the empty page then follow as for notices.
		idleUntil(() -> list.getCount() == 27);
		assertEquals("牡丹小区", text(row(list, 1), R.id.tv_opendoor_communityname));
		assertTrue(text(row(list, 1), R.id.tv_opendoor_time).startsWith("2024-07-01"));
		logs.findViewById(R.id.contentView).performClick();
		idleUntil(() -> list.getCount() == 32);
		assertTrue(text(row(list, 30), R.id.tv_opendoor_time).startsWith("2024-06-02"));
		assertEquals(View.GONE, logs.findViewById(R.id.contentView).getVisibility());
		pull(list);
		idleUntil(() -> list.getCount() == 27);
		emptyNextPage(logs, list);
	}

	@Test
	public void keysAreListedByCommunityAndExpand() {
		Activity keys = follow(tab("13800000001", R.id.rb_me), R.id.rl_me_key);
		ListView list = keys.findViewById(R.id.lv_keylist);
		idleUntil(() -> list.getCount() == 2);
		assertEquals("牡丹小区", text(row(list, 1), R.id.tv_key_community));
		// Rows start collapsed. Clicking one shows its door list with the door name.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.ll_key_for_door).getVisibility());
		list.performItemClick(null, 0, 0);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_key_for_door).getVisibility());
		assertEquals("金水花园东门", text(row(list, 0), R.id.tv_detail_key));
	}

	@Test
	public void communitiesAreListedAndPickedOnlyWithoutTheFlag() {
		Activity mine = follow(tab("13800000001", R.id.rb_me), R.id.rl_me_community);
		ListView list = mine.findViewById(R.id.lv_mecommunity);
		idleUntil(() -> list.getCount() == 2);
		assertEquals("金水花园", text(row(list, 0), R.id.tv_title));
		// Opened from the me tab, a row click doesn't finish the screen. Opened from AddFamilyKey,
		// the click finishes it with result code 300, and the picked name fills the form's field.
		list.performItemClick(null, 0, 0);
		assertFalse(mine.isFinishing());

		Activity add = Robolectric.buildActivity(AddFamilyKey.class).setup().get();
		Activity pick = follow(add, R.id.et_add_community);
		ListView rows = pick.findViewById(R.id.lv_mecommunity);
		idleUntil(() -> rows.getCount() == 2);
		rows.performItemClick(null, 1, 0);
		assertEquals(300, shadowOf(pick).getResultCode());
		shadowOf(add).receiveResult(pick.getIntent(), 300, shadowOf(pick).getResultIntent());
		assertEquals("牡丹小区", text(add, R.id.et_add_community));
	}

	@Test
	public void listsShowTheirEmptyStates() throws Exception {
		// Restarts server on a copy of its data file with every line starting with "news|"
		// dropped, on port 0. stub.data is set only around the start call.
		server.stop();
		Path data = Files.createTempFile("data", ".txt");
		Files.write(data, Files.readAllLines(Paths.get("stubs/server/data.txt")).stream().filter(l -> !l.startsWith("news|")).toList());
		System.setProperty("stub.data", data.toString());
		server = BackendStub.start(0);
		System.clearProperty("stub.data");
		server.useAsProxy();
		// Signs in with the account whose screens show empty views, so all four screens are built
		// together and waited on until each shows its empty view.
		signIn("13800000006", "123456");
		Activity notices = Robolectric.buildActivity(SysMsg.class).setup().get();
		Activity logs = Robolectric.buildActivity(OpenDoorLogs.class).setup().get();
		Activity keys = Robolectric.buildActivity(MeKey.class).setup().get();
		Activity communities = Robolectric.buildActivity(MeCommunity.class).setup().get();
		idleUntil(() -> notices.findViewById(R.id.tv_nodata).isShown() && logs.findViewById(R.id.tv_nodata).isShown()
				&& keys.findViewById(R.id.tv_none_key_list).isShown() && communities.findViewById(R.id.tv_none_community_list).isShown());
		assertFalse(notices.findViewById(R.id.lv_msg).isShown() || logs.findViewById(R.id.lv_open_door_logs).isShown()
				|| keys.findViewById(R.id.lv_keylist).isShown() || communities.findViewById(R.id.lv_mecommunity).isShown());
	}

	@Test
	public void settingsKeepTheirSwitchesAcrossRestarts() {
		// rows and switches pair by index: clicking rows[i] flips switches[i].
		int[] rows = { R.id.rl_move_door, R.id.rl_msg_tip, R.id.rl_opendoor_voice, R.id.rl_phone_shake };
		int[] switches = { R.id.ib_item1, R.id.ib_item2, R.id.ib_item3, R.id.ib_item4 };
		Activity settings = follow(tab("13800000001", R.id.rb_me), R.id.rl_me_settings);
		// One click per row turns all four switches off. The first rebuild must show them off and
		// clicks each back on, and the second rebuild must show them on.
		for (int row : rows) {
			settings.findViewById(row).performClick();
		}
		for (int turn = 0; turn < 2; turn++) {
			settings = Robolectric.buildActivity(MeSettings.class).setup().get();
			for (int i = 0; i < 4; i++) {
				assertEquals(turn == 0 ? R.drawable.switcher_off : R.drawable.switcher_on, background(settings, switches[i]));
				settings.findViewById(rows[i]).performClick();
			}
		}
	}

	@Test
	public void aboutHelpNoticeAndAgreementOpen() throws Exception {
		Activity me = tab("13800000001", R.id.rb_me);
		assertEquals(MeUser.class, follow(me, R.id.rl_me_user).getClass());
		assertEquals(MeHelp.class, follow(me, R.id.rl_me_help).getClass());
		Activity about = follow(follow(me, R.id.rl_me_settings), R.id.rl_me_about);
		assertEquals(About.class, about.getClass());
		assertTrue(text(about, R.id.tv_text).startsWith("小二是小区住户的手机开门应用"));

		// The agreement page must load the bundled xieyi.html asset. Opening the asset throws if
		// the app doesn't package it.
		Activity register = follow(Robolectric.buildActivity(MyLoginActivity.class).setup().get(), R.id.tv_title_register);
		Activity agreement = follow(register, R.id.tv_user_protocal_text);
		String url = shadowOf((WebView) agreement.findViewById(R.id.webview)).getLastLoadedUrl().trim();
		assertEquals("file:///android_asset/xieyi.html", url);
		agreement.getAssets().open("xieyi.html").close();
	}
}

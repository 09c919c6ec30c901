/*
 * Drives the share tab and the add and modify share forms from MainActivity, checking the shares
 * stored on the backend through server.share. main keeps the controller, so a test can pause and
 * stop MainActivity while a form is open, then restart and resume it to see the list again. The
 * helpers click and idle, pick dates through the date dialog and wait for a toast while the form
 * stays open. The last test shows a disabled share refusing the door and a tenant key carrying its
 * share's end date until the share is enabled.
 */
package com.brirovio.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import com.brirovio.AppTest;
import com.brirovio.activity.AddFamilyKey;
import com.brirovio.activity.MainActivity;
import com.brirovio.activity.MeCommunity;
import com.brirovio.activity.ModifyFamilyKey;
import com.brirovio.baseimpl.HomePager;
import com.brirovio.utils.PrefUtils;
import com.brirovio.utils.TimeUtils;
import com.brirovio.xiaoer.R;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.BackendStub.Share;

/** The share tab: its list, enabling and disabling, adding and modifying shares, and the keys a share gives. */
@Config(qualifiers = "w360dp-h640dp")
public class ShareKeyTest extends AppTest {

	/**
	 * Kept as a controller rather than the activity alone, so open can pause and stop it and tests
	 * can restart and resume it.
	 */
	private ActivityController<MainActivity> main;

	private MainActivity main(String mobile) {
		main = Robolectric.buildActivity(MainActivity.class, signIn(mobile, "123456")).setup();
		return main.get();
	}

	/** The owner 张伟's share tab, once its list shows n shares. */
	private ListView shareTab(int n) {
		main("13800000001").findViewById(R.id.rb_share).performClick();
		// Waits until the share tab's list view exists, then until it shows n shares.
		idleUntil(() -> main.get().findViewById(R.id.lv_add_key_list) != null);
		return shows(n);
	}

	private ListView shows(int n) {
		ListView list = main.get().findViewById(R.id.lv_add_key_list);
		// Both the adapter count and the laid-out children must reach n, because the tests read
		// items through getChildAt.
		idleUntil(() -> list.getCount() == n && list.getChildCount() == n);
		return list;
	}

	/** Main leaves the screen for the activity it started; returns that activity. */
	private <T extends Activity> T open(Class<T> type, Intent started) {
		// Checks that the started intent targets the expected class, then pauses and stops main so
		// MainActivity sits in the background while the form runs.
		assertEquals(type.getName(), started.getComponent().getClassName());
		main.pause().stop();
		return Robolectric.buildActivity(type, started).setup().get();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idleUntil(() -> true);
	}

	/** Picks the start or end date through date_picker_dialog. */
	private static void pickDate(Activity a, int field, int year, int month, int day) {
		click(a, field);
		DatePicker picker = ShadowDialog.getLatestDialog()
				.findViewById(field == R.id.tv_modify_start_time ? R.id.datePickerStart : R.id.datePickerEnd);
		// DatePicker months are 0-based, so the 1-based month is lowered by one: month 6 is set as
		// 5.
		picker.updateDate(year, month - 1, day);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_submit).performClick();
	}

	/** Clicks and waits for the toast; the screen stays open. */
	private static void toasts(Activity a, int id, String message) {
		// Clearing toasts first keeps an earlier identical toast from ending the wait.
		ShadowToast.reset();
		click(a, id);
		idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
	}

	private static int icon(View item) {
		return shadowOf(((ImageView) item.findViewById(R.id.iv_share_identify)).getDrawable()).getCreatedFromResId();
	}

	private static String fields(Share s) {
		// Joins name, mobile, community id, type, start, end and status with "|". A share without
		// dates gives two empty fields, as in "…|1|2|||1".
		return String.join("|", s.name, s.mobile, s.communityId, s.type, s.start, s.end, "" + s.status);
	}

	@Test
	public void listsSharesExpandsOneAndDisablesIt() {
		ListView list = shareTab(3);
		View item = list.getChildAt(0);
		assertEquals("李娜", text(item, R.id.tv_share_name));
		assertEquals("金水花园", text(item, R.id.tv_community_name));
		// The time shown is TimeUtils.getTime applied to the stored millisecond value.
		assertEquals(TimeUtils.getTime(1704067200000L), text(item, R.id.tv_share_time));
		assertEquals("已启用", text(item, R.id.tv_share_state));
		assertEquals(R.drawable.ico_family, icon(item));
		assertEquals("已禁用", text(list.getChildAt(1), R.id.tv_share_state));
		assertEquals(R.drawable.ico_tenant, icon(list.getChildAt(2)));
		assertEquals(View.GONE, item.findViewById(R.id.ll_ban_state).getVisibility());
		// Clicking the first item expands its enable/disable row. Its button turns the share off
		// on screen and on the server, where status becomes 0.
		list.performItemClick(item, 0, 0);
		idleUntil(() -> list.getChildAt(0).findViewById(R.id.ll_ban_state).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.btn_ban_key).performClick();
		idleUntil(() -> "已禁用".equals(text(list.getChildAt(0), R.id.tv_share_state)));
		assertEquals(0, server.share(1).status);
	}

	@Test
	public void addsATenantShare() {
		shareTab(3);
		main.get().findViewById(R.id.rl_add_key).performClick();
		Activity add = open(AddFamilyKey.class, shadowOf(main.get()).getNextStartedActivity());
		type(add, R.id.et_add_name, "刘洋");
		click(add, R.id.et_add_community);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MeCommunity.class.getName(), pick.intent.getComponent().getClassName());
		Activity mine = Robolectric.buildActivity(MeCommunity.class, pick.intent).setup().get();
		ListView communities = mine.findViewById(R.id.lv_mecommunity);
		idleUntil(() -> communities.getCount() == 2);
		// Picks the second community, whose result is handed back to the form by hand.
		communities.performItemClick(null, 1, 1);
		shadowOf(add).receiveResult(pick.intent, shadowOf(mine).getResultCode(), shadowOf(mine).getResultIntent());
		assertEquals("牡丹小区", text(add.getWindow().getDecorView(), R.id.et_add_community));
		type(add, R.id.et_add_phone, "13800000005");
		click(add, R.id.rb_renter);
		pickDate(add, R.id.tv_modify_start_time, 2025, 1, 1);
		pickDate(add, R.id.tv_modify_end_time, 2026, 6, 30);
		click(add, R.id.btn_add_commit);
		idleUntil(add::isFinishing);
		// The new share gets id 5, community 3, type 3 from the tenant button, the picked dates
		// and status 1.
		assertEquals("刘洋|13800000005|3|3|2025-01-01|2026-06-30|1", fields(server.share(5)));
		// Restarting and resuming main shows four shares, the new tenant share last, with the
		// tenant icon.
		main.restart().start().resume();
		View item = shows(4).getChildAt(3);
		assertEquals("刘洋", text(item, R.id.tv_share_name));
		assertEquals(R.drawable.ico_tenant, icon(item));
	}

	@Test
	public void theHomePagersAllocationRowOpensTheShareForm() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HomePager pager = new HomePager(activity);
		pager.initData();
		pager.flContent.findViewById(R.id.rl_allocation).performClick();
		assertEquals(AddFamilyKey.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void modifiesAShareFromItsItem() {
		// The first item's modify button starts ModifyFamilyKey for a result.
		shareTab(3).getChildAt(0).findViewById(R.id.btn_modify_key).performClick();
		IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		Activity modify = open(ModifyFamilyKey.class, started.intent);
		View form = modify.getWindow().getDecorView();
		assertEquals("李娜|13800000002|金水花园", String.join("|", text(form, R.id.et_modified_name),
				text(form, R.id.et_modified_phone), text(form, R.id.et_modify_community)));
		type(modify, R.id.et_modified_name, "李娜娜");
		type(modify, R.id.et_modified_phone, "13800000006");
		click(modify, R.id.btn_modified_commit);
		idleUntil(modify::isFinishing);
		assertEquals(111, shadowOf(modify).getResultCode());
		// Name and phone change, while community 1, type 2, the empty dates and status 1 stay as
		// stored.
		assertEquals("李娜娜|13800000006|1|2|||1", fields(server.share(1)));
		// Result 111 is handed back to main with no data before main is restarted, after which the
		// list shows the new name.
		shadowOf(main.get()).receiveResult(started.intent, 111, null);
		main.restart().start().resume();
		idleUntil(() -> "李娜娜".equals(text(shows(3).getChildAt(0), R.id.tv_share_name)));
	}

	@Test
	public void theFormRefusesEmptyFieldsAndTheServerWrongShares() {
		// Signs in without keeping MainActivity, then builds the form alone. Each toasts call
		// follows one more filled field, so each refusal is the next check in order.
		signIn("13800000001", "123456");
		Activity add = Robolectric.buildActivity(AddFamilyKey.class).setup().get();
		toasts(add, R.id.btn_add_commit, "姓名不能为空");
		type(add, R.id.et_add_name, "王芳");
		toasts(add, R.id.btn_add_commit, "请选择小区");
		click(add, R.id.et_add_community);
		// Delivers a community result with code 300, name and id directly instead of going through
		// MeCommunity.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), 300,
				new Intent().putExtra("communityName", "牡丹小区").putExtra("communityId", "3"));
		toasts(add, R.id.btn_add_commit, "手机号不能为空");
		type(add, R.id.et_add_phone, "13800000001");
		// The user's own mobile is refused first, then a mobile that already holds a share for
		// this community.
		toasts(add, R.id.btn_add_commit, "不能把钥匙分享给自己");
		type(add, R.id.et_add_phone, "13800000003");
		toasts(add, R.id.btn_add_commit, "已经向这个手机号分享过该小区的钥匙");
		type(add, R.id.et_add_phone, "13800000006");
		click(add, R.id.rb_renter);
		toasts(add, R.id.btn_add_commit, "请选择租期");
		pickDate(add, R.id.tv_modify_start_time, 2026, 1, 1);
		// An end before the start is refused, and no share 5 exists afterwards.
		pickDate(add, R.id.tv_modify_end_time, 2025, 1, 1);
		toasts(add, R.id.btn_add_commit, "请选择正确的租期");
		assertNull(server.share(5));
	}

	/** 赵强 holds a disabled share for community 1 and a tenant share for community 4 that ended 2020-01-31. */
	@Test
	public void aDisabledShareGivesNoKeyAndATenantKeyEndsOnTheShareEndDate() {
		// Bluetooth is on so the door tap gets past the Bluetooth check.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity home = main("13800000004");
		idleUntil(() -> home.findViewById(R.id.iv_open_door) != null);
		PrefUtils.setString(home, "CHECKED_COMMUNITY_ID", "1");
		toasts(home, R.id.iv_open_door, "您在该小区的钥匙已被禁用");
		PrefUtils.setString(home, "CHECKED_COMMUNITY_ID", "4");
		toasts(home, R.id.iv_open_door, "开门失败,请稍后重试");
		// The first key held by MiaodouKeyAgent carries share 4's end date with the dashes removed
		// and is marked invalid.
		MDVirtualKey key = MiaodouKeyAgent.keyList.get(0);
		assertEquals(server.share(4).end.replace("-", ""), key.time);
		assertTrue(key.invalid);
		// Once share 2 is enabled on the server and the door voice is off, opening in community 1
		// succeeds.
		server.share(2).status = 1;
		PrefUtils.setBoolean(home, "isOpenDoorVoiceChecked", false);
		PrefUtils.setString(home, "CHECKED_COMMUNITY_ID", "1");
		toasts(home, R.id.iv_open_door, "开门成功");
	}
}

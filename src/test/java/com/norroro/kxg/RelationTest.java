/*
 * Robolectric tests of follow relations between users and babies: applying, inviting, accepting,
 * cancelling and changing relation or permission. Some steps go through the screens; others call
 * the client's request methods directly and read the server's reply. Each test seeds the fake
 * server's store with users, babies, memberships and posts, signs in as one user, and calls
 * restartProcess before acting as another. In these tests permission 0 is the owner, 1 may post, 2
 * may only give gifts, and a pending tie reads as 3; visitorFlag 1 means invited by the owner and
 * 2 means applying. Helpers at the end reach profiles through search, find relation rows by their
 * description and unwrap replies.
 */
package com.norroro.kxg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norroro.kxg.ctrl.BabyPathList;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Post;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.RelationMessage;
import com.norroro.kxg.ds.SearchResult;
import com.norroro.kxg.util.NetworkHelper;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BabyCodes;
import backend.PostCodes;
import backend.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RelationTest extends BabyTestBase {

	@Test
	public void visitorAppliesToFollowOnTheBabyProfileAndTheOwnerSeesIt() throws Exception {
		String mom = user("mom", "妈妈");
		user("guest", "路人");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		// Post types 0, 0, 1, 2, 3 make the profile show "2 1 1 1": two posts, and one each under
		// the milestone, moment and gift counters.
		for (int type : new int[] { 0, 0, 1, 2, 3 })
			server.store().posts.get(PostCodes.addPost(server, baby.id, mom, "帖子", null)).type = type;

		Activity profile = find(settings("guest"), "小宝");
		assertEquals("宝宝资料", title(profile));
		until(() -> !profile.findViewById(R.id.act_12_progress).isShown());
		assertEquals("小宝 1岁1个月", text(profile, R.id.act_12_baby_nick) + " " + text(profile, R.id.act_12_baby_age));
		ImageView gender = profile.findViewById(R.id.act_12_baby_gender);
		assertEquals(R.drawable.gender_boy, shadowOf(gender.getDrawable()).getCreatedFromResId());
		assertEquals("2 1 1 1", number(profile, R.id.act_12_number_post) + " " + number(profile, R.id.act_12_number_milestone)
				+ " " + number(profile, R.id.act_12_number_moment) + " " + number(profile, R.id.act_12_number_gift));
		// A guest with no membership is not offered entry into the baby's path.
		assertFalse(profile.findViewById(R.id.act_12_enter_path_button).isShown());

		Button apply = profile.findViewById(R.id.act_12_apply_button);
		assertEquals("申请关注", apply.getText().toString());
		apply.performClick();
		assertEquals("申请关注成功", toast());
		// After a successful application the button is relabelled and disabled, so the guest
		// cannot apply twice.
		assertEquals("已申请关注", apply.getText().toString());
		assertFalse(apply.isEnabled());

		restartProcess();
		// The owner, signed in fresh, finds the pending application as a row on the guest's
		// profile, and that row shows an icon.
		Activity guests = find(settings("mom"), "路人");
		until(() -> relationRow(guests, "TA正在申请关注 小宝") != null);
		assertTrue(relationIcon(guests, "TA正在申请关注 小宝").isShown());
	}

	@Test
	public void invitedUserAcceptsOnTheBabyProfileAndEntersTheHome() throws Exception {
		String mom = user("mom", "妈妈");
		String guest = user("guest", "路人");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		// visitorFlag 1 is an owner's invitation, so the guest's profile offers "同意关注" instead of
		// "申请关注".
		pending(guest, baby.id, 1);

		Activity profile = find(settings("guest"), "小宝");
		Button accept = profile.findViewById(R.id.act_12_apply_button);
		until(() -> "同意关注".equals(accept.getText().toString()));
		accept.performClick();
		Activity home = Screens.next(10000);
		assertEquals(act_11_baby_path.class, home.getClass());
		assertEquals("小宝", title(home));
		Store.Membership m = server.store().membership(guest, baby.id);
		// Accepting an invitation gives permission 2 and relation "亲友" and clears visitorFlag to
		// 0.
		assertEquals("2 亲友 0", m.permission + " " + m.relation + " " + m.visitorFlag);
	}

	@Test
	public void followersCancelFromTheHomeOrTheBabyProfileAndTheBabiesLeaveTheirLists() throws Exception {
		String mom = user("mom", "妈妈");
		String aunt = user("aunt", "王芳");
		Store.Baby small = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		Store.Baby joy = BabyCodes.addBaby(server, mom, "乐乐", "妈妈");
		BabyCodes.addMember(server, small.id, aunt, 2, "阿姨");
		// aunt follows one baby with permission 2 and the other with permission 1, so cancelling
		// works from either level.
		BabyCodes.addMember(server, joy.id, aunt, 1, "阿姨");

		Activity joys = home("aunt", "乐乐");
		joys.findViewById(R.id.baby_path_header_config).performClick();
		// Cancelling from the home's config menu closes the home and removes the membership on the
		// server.
		choose("取消关注");
		until(joys::isFinishing);
		assertNull(server.store().membership(aunt, joy.id));

		restartProcess();
		Activity smalls = home("aunt", "小宝");
		((BabyPathList) smalls.findViewById(R.id.act_11_list)).getBabyPortrait().performClick();
		Activity profile = Screens.next(10000);
		Button cancel = profile.findViewById(R.id.act_12_apply_button);
		until(() -> "取消关注".equals(cancel.getText().toString()));
		cancel.performClick();
		assertEquals("取消关注成功", toast());
		assertEquals("申请关注", cancel.getText().toString());
		// After cancelling, the button returns to "申请关注" and path entry is no longer offered.
		assertFalse(profile.findViewById(R.id.act_12_enter_path_button).isShown());
		assertNull(server.store().membership(aunt, small.id));

		// on a new phone neither list has a baby any more
		restartProcess();
		// Deleting the local database leaves only the server as a source, so the empty lists show
		// the server no longer links aunt to either baby.
		RuntimeEnvironment.getApplication().deleteDatabase("DB_zfj");
		Activity settings = settings("aunt");
		assertFalse(settings.findViewById(R.id.system_menu_mybabies_placeholder).isShown());
		until(() -> !settings.findViewById(R.id.act_07_progress).isShown());
		assertEquals("0", number(settings, R.id.act_07_number_follow));
	}

	@Test
	public void ownerAcceptsInvitesAndRemovesOnAUsersProfile() throws Exception {
		String mom = user("mom", "妈妈");
		String aunt = user("aunt", "王芳");
		Store.Baby small = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		Store.Baby joy = BabyCodes.addBaby(server, mom, "乐乐", "妈妈");
		Store.Baby bean = BabyCodes.addBaby(server, mom, "豆豆", "妈妈");
		Store.Baby own = BabyCodes.addBaby(server, aunt, "果果", "妈妈");
		// aunt is applying to one baby, is a member of another, and owns a baby with one post. Her
		// profile therefore reads "1 0 1 1": one post, no comments, one own baby and one followed
		// baby, with the pending application not counted.
		pending(aunt, small.id, 2);
		BabyCodes.addMember(server, bean.id, aunt, 2, "阿姨");
		PostCodes.addPost(server, own.id, aunt, "果果的帖子", null);

		Activity profile = find(settings("mom"), "王芳");
		assertEquals("用户资料", title(profile));
		until(() -> !profile.findViewById(R.id.act_17_progress).isShown());
		assertEquals("王芳", text(profile, R.id.act_17_nick));
		assertEquals("1 0 1 1", number(profile, R.id.act_17_number_post) + " " + number(profile, R.id.act_17_number_comment)
				+ " " + text(profile, R.id.act_17_baby_my_number) + " " + text(profile, R.id.act_17_baby_follow_number));
		assertTrue(profile.findViewById(R.id.act_17_baby_my_portrait_1).isShown());
		assertTrue(profile.findViewById(R.id.act_17_baby_follow_portrait_1).isShown());
		// A baby of mine with no tie to aunt shows as "not yet following".
		assertNotNull(relationRow(profile, "TA还没有关注 乐乐"));

		// On an applying row the icon accepts the application straight away, with no confirmation.
		relationIcon(profile, "TA正在申请关注 小宝").performClick();
		assertEquals("已接受TA的申请", toast());
		assertNotNull(relationRow(profile, "TA是 小宝 的 亲友"));
		assertEquals(2, server.store().permission(aunt, small.id));

		ShadowToast.reset();
		relationIcon(profile, "TA还没有关注 乐乐").performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认要邀请TA关注宝宝吗？", shadowOf(confirm).getMessage().toString());
		// Confirming the invitation sets visitorFlag 1, and the invited row hides its icon.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("邀请已发送", toast());
		assertFalse(relationIcon(profile, "已邀请TA关注 乐乐").isShown());
		assertEquals(1, server.store().membership(aunt, joy.id).visitorFlag);

		ShadowToast.reset();
		// On a member's row the icon opens a menu, and cancelling there deletes the membership.
		relationIcon(profile, "TA是 豆豆 的 阿姨").performClick();
		choose("取消关注");
		assertEquals("已取消该用户对您宝宝的关注", toast());
		assertNotNull(relationRow(profile, "TA还没有关注 豆豆"));
		assertNull(server.store().membership(aunt, bean.id));
	}

	@Test
	public void ownerChangesAMembersRelationAndPermission() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "大伟");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, dad, 2, "亲友");

		Activity profile = find(settings("mom"), "大伟");
		until(() -> relationRow(profile, "TA是 小宝 的 亲友") != null);
		relationIcon(profile, "TA是 小宝 的 亲友").performClick();
		choose("修改用户关系");
		Activity change = nextFrom(profile);
		assertEquals("修改用户关系", title(change));
		assertEquals("亲友", text(change, R.id.act_18_baby_relation));
		RadioGroup permission = change.findViewById(R.id.act_18_permission);
		// A stored permission of 2 shows as the reader radio button.
		assertEquals(R.id.act_18_permission_reader, permission.getCheckedRadioButtonId());

		change.findViewById(R.id.act_18_baby_relation_line).performClick();
		// Choosing "其他" asks for free text; confirming while it is empty only shows a toast and
		// leaves the relation unchanged.
		choose("其他");
		AlertDialog typed = (AlertDialog) ShadowDialog.getLatestDialog();
		typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(0);
		assertEquals("什么都没写哦", ShadowToast.getTextOfLatestToast());
		change.findViewById(R.id.act_18_baby_relation_line).performClick();
		choose("其他");
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText("干爹");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(0);
		assertEquals("干爹", text(change, R.id.act_18_baby_relation));
		// The editor radio button saves permission 1, as the membership check at the end shows.
		change.findViewById(R.id.act_18_permission_editor).performClick();
		ShadowToast.reset();
		done(change);
		assertEquals("修改关系成功", toast());
		until(change::isFinishing);
		returnResult(change, profile);

		// The profile row shows the new relation only after the change screen's result has been
		// handed back to it.
		assertNotNull(relationRow(profile, "TA是 小宝 的 干爹"));
		Store.Membership m = server.store().membership(dad, baby.id);
		assertEquals("1 干爹", m.permission + " " + m.relation);
	}

	@Test
	public void editorsPostAndReadersOnlyGiveGiftsAsTheOwnerSetsThem() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "大伟");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, dad, 2, "爸爸");

		Activity reader = home("dad", "小宝");
		// With permission 2 only the gift button is offered. The server refuses a type "0" post
		// but accepts a type "3" one.
		assertEquals("gift", choices(reader));
		assertEquals("只有宝宝的管理员和家人才能发帖",
				request(() -> Post.CreatePost(baby.id, "0", "0", "", "想发帖", null, "")).ReceiveNote);
		assertTrue(request(() -> Post.CreatePost(baby.id, "3", "2", "", "生日快乐", null, "")).isSuccess);

		restartProcess();
		login("mom@example.com", PASSWORD);
		// Acting as owner, mom raises dad to permission 1; after his next sign-in all four choices
		// appear and his type "0" post is accepted.
		assertTrue(request(() -> relation(dad, baby.id, 1, "爸爸").ChangeRelation()).isSuccess);

		restartProcess();
		Activity editor = home("dad", "小宝");
		assertEquals("post milestone moment gift", choices(editor));
		assertTrue(request(() -> Post.CreatePost(baby.id, "0", "0", "", "爸爸的帖子", null, "")).isSuccess);
		// The refused post did not add a post; entries 1 and 2 hold the gift and then the editor's
		// post, in the order they were sent.
		assertEquals("生日快乐 爸爸的帖子", server.store().posts.get(1).content + " " + server.store().posts.get(2).content);
	}

	@Test
	public void onlyTheOwnerManagesMembersAndTheOwnerStays() throws Exception {
		String mom = user("mom", "妈妈");
		String dad = user("dad", "大伟");
		String aunt = user("aunt", "王芳");
		String guest = user("guest", "路人");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, dad, 1, "爸爸");
		BabyCodes.addMember(server, baby.id, aunt, 2, "阿姨");
		pending(guest, baby.id, 2);

		login("dad@example.com", PASSWORD);
		// dad has permission 1 but is not the owner, so each managing call is refused with an
		// owner-only note.
		assertEquals("只有管理员可以邀请", note(() -> RelationMessage.InviteInternal(aunt, baby.id)));
		assertEquals("只有管理员可以处理申请", note(() -> RelationMessage.HandleApplication(guest, baby.id, true)));
		assertEquals("只有管理员可以修改用户关系", note(() -> relation(aunt, baby.id, 1, "阿姨").ChangeRelation()));
		assertEquals("只有管理员可以取消其他用户的关注", note(() -> Relation.DeleteFriend(aunt, baby.id)));

		restartProcess();
		login("mom@example.com", PASSWORD);
		// Even the owner cannot leave her own baby, change her own tie or grant permission 0. A
		// pending applicant counts as not following.
		assertEquals("管理员不能取消关注", note(() -> Relation.DeleteFriend(mom, baby.id)));
		assertEquals("不能修改管理员的关系", note(() -> relation(mom, baby.id, 1, "妈妈").ChangeRelation()));
		assertEquals("权限错误", note(() -> relation(dad, baby.id, 0, "爸爸").ChangeRelation()));
		assertEquals("TA还没有关注这个宝宝", note(() -> relation(guest, baby.id, 1, "叔叔").ChangeRelation()));
		assertEquals("TA还没有关注这个宝宝", note(() -> Relation.DeleteFriend(guest, baby.id)));
		assertEquals("TA已经关注了这个宝宝", note(() -> RelationMessage.InviteInternal(aunt, baby.id)));
		// None of the refused calls changed anything: the permissions still read 0, 1, 2 and 3.
		assertEquals("0 1 2 3", server.store().permission(mom, baby.id) + " " + server.store().permission(dad, baby.id)
				+ " " + server.store().permission(aunt, baby.id) + " " + server.store().permission(guest, baby.id));
	}

	@Test
	public void pendingStatesEndWithTheAnswerAndEveryBabyIsSeenFromTheViewersSide() throws Exception {
		String mom = user("mom", "妈妈");
		String guest = user("guest", "路人");
		String aunt = user("aunt", "王芳");
		Store.Baby baby = BabyCodes.addBaby(server, mom, "小宝", "妈妈");
		BabyCodes.addMember(server, baby.id, aunt, 2, "阿姨");

		login("guest@example.com", PASSWORD);
		assertEquals("没有这个邀请", note(() -> RelationMessage.HandleInternalInvitation(baby.id, true)));
		assertTrue(request(() -> Relation.ApplyBaby(baby.id)).isSuccess);
		assertEquals("您已经申请过了，请等待管理员同意", note(() -> Relation.ApplyBaby(baby.id)));
		// Read from the guest's side: permission 3, an empty relation and visitorFlag 2, meaning
		// applying.
		assertEquals("3 0 2", viewed(() -> Baby.GetBabyProfile(baby.id)));

		restartProcess();
		login("mom@example.com", PASSWORD);
		// The owner cannot invite while an application is pending. After rejecting it, applying no
		// longer exists and the invitation goes through.
		assertEquals("TA正在申请关注，请接受TA的申请", note(() -> RelationMessage.InviteInternal(guest, baby.id)));
		assertTrue(request(() -> RelationMessage.HandleApplication(guest, baby.id, false)).isSuccess);
		assertEquals("没有这个申请", note(() -> RelationMessage.HandleApplication(guest, baby.id, true)));
		assertTrue(request(() -> RelationMessage.InviteInternal(guest, baby.id)).isSuccess);
		JSONArray owned = request(() -> Friend.GetFriendProfile(aunt)).ReceiveJSON.getJSONArray("followbabies");
		// followbabies in aunt's profile reports my_permission and my_relation for the viewer, so
		// mom sees "0 妈妈" for her own baby.
		assertEquals("0 妈妈", owned.getJSONObject(0).getInt("my_permission") + " "
				+ owned.getJSONObject(0).getString("my_relation"));

		restartProcess();
		login("guest@example.com", PASSWORD);
		// Now visitorFlag is 1, meaning invited; after the guest rejects the invitation, 3 0 0
		// shows no tie left.
		assertEquals("3 0 1", viewed(() -> Baby.GetBabyProfile(baby.id)));
		assertEquals("管理员已邀请您关注，请同意邀请", note(() -> Relation.ApplyBaby(baby.id)));
		assertTrue(request(() -> RelationMessage.HandleInternalInvitation(baby.id, false)).isSuccess);
		assertEquals("3 0 0", viewed(() -> Baby.GetBabyProfile(baby.id)));
		assertEquals("您还没有关注这个宝宝", note(() -> Relation.CancelFollowBaby(baby.id)));
	}

	// ---- helpers ----

	/** Signs in on a phone with no babies shown yet: the settings, with the system menu opened once. */
	private Activity settings(String name) throws Exception {
		Activity settings = login(name + "@example.com", PASSWORD);
		assertEquals(act_07_personal_setting.class, settings.getClass());
		// The left navigator button opens the system menu; the helper returns only once the babies
		// refresh indicator is hidden.
		settings.findViewById(R.id.navigator_button_left).performClick();
		until(() -> !settings.findViewById(R.id.system_menu_mybabies_refresh).isShown());
		return settings;
	}

	/** Searches the nick from the settings ("更  多", search) and opens the user's or baby's profile. */
	private Activity find(Activity settings, String nick) throws Exception {
		// Opens the "更  多" screen, then search from there.
		done(settings);
		Activity more = Screens.next(10000);
		more.findViewById(R.id.act_08_search_line).performClick();
		Activity search = Screens.next(10000);
		((EditText) search.findViewById(R.id.act_08_search_text)).setText(nick);
		search.findViewById(R.id.act_08_search_button).performClick();
		ListView list = search.findViewById(R.id.act_08_search_list);
		// Results have arrived once the adapter holds more items than the list's footers.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount());
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Items that are not SearchResult are skipped; the match is on the user nick or the
			// baby nick, depending on ResultType.
			if (item instanceof SearchResult && nick.equals(((SearchResult) item).ResultType == SearchResult.TYPE_USER
					? ((SearchResult) item).theUser.UserNick : ((SearchResult) item).theBaby.BabyNick)) {
				list.performItemClick(list.getChildAt(i), i, 0);
				return nextFrom(search);
			}
		}
		// Reached only when no result's nick equals the one searched for.
		throw new AssertionError("not found: " + nick);
	}

	/** The user profile's row about one of my babies, or null. */
	private static View relationRow(Activity profile, String description) {
		TextView text = textView(profile, R.id.item_relation_description, description);
		// A row is the direct parent of its description text.
		return text == null ? null : (View) text.getParent();
	}

	private static View relationIcon(Activity profile, String description) {
		View row = relationRow(profile, description);
		// Fails with the description as the message when no such row is shown.
		assertNotNull(description, row);
		return row.findViewById(R.id.item_relation_icon);
	}

	/** The number a statistic item shows. */
	private static String number(Activity screen, int id) {
		return ((TextView) screen.findViewById(id).findViewById(R.id.ctrl_statistic_item_number)).getText().toString();
	}

	/** The choices the home's path button offers. */
	private static String choices(Activity home) {
		StringBuilder out = new StringBuilder();
		// ids and names are parallel arrays; visible choices are joined with single spaces in this
		// fixed order.
		int[] ids = { R.id.path_button_post, R.id.path_button_milestone, R.id.path_button_moment, R.id.path_button_gift };
		String[] names = { "post", "milestone", "moment", "gift" };
		for (int i = 0; i < ids.length; i++)
			if (home.findViewById(ids[i]).getVisibility() == View.VISIBLE)
				out.append(out.length() > 0 ? " " : "").append(names[i]);
		return out.toString();
	}

	/** A pending tie to the baby: 1 invited by the owner, 2 applying. */
	private void pending(String userId, String babyId, int flag) {
		synchronized (server.store()) {
			Store.Membership m = new Store.Membership();
			m.userId = userId;
			m.babyId = babyId;
			// Only the flag is set; permission and relation keep their defaults.
			m.visitorFlag = flag;
			server.store().memberships.add(m);
		}
	}

	/**
	 * Builds the request body used by ChangeRelation.
	 */
	private static Relation relation(String userId, String babyId, int permission, String name) {
		Relation r = new Relation();
		r.UserID = userId;
		r.BabyID = babyId;
		r.UserPermission = permission;
		r.UserRelation = name;
		return r;
	}

	/** The server's note refusing the request. */
	private static String note(Callable<NetworkHelper.ReceiveData> call)
			throws Exception {
		NetworkHelper.ReceiveData reply = request(call);
		// Fails the test unless the server refused the request.
		assertFalse(reply.isSuccess);
		return reply.ReceiveNote;
	}

	/** my_permission, my_relation length and visitor_flag of the baby in the reply. */
	private static String viewed(Callable<NetworkHelper.ReceiveData> call)
			throws Exception {
		JSONObject baby = request(call).ReceiveJSON;
		// Only the relation's length is returned, so 0 means the viewer has no relation to the
		// baby.
		return baby.getInt("my_permission") + " " + baby.getString("my_relation").length() + " " + baby.getInt("visitor_flag");
	}
}

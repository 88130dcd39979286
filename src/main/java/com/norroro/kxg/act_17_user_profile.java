/*
 * Shows another user's profile. The Friend passed in the intent fills the header at once, and
 * AsyncRefresh then loads the full profile, replaces _user and shows up to two portraits each for
 * the babies the user owns and follows. It rebuilds the user's relations and hands off to
 * setUserRelation. That method draws one row for each baby the current user owns in the local
 * cache, saying how the viewed user relates to that baby, with an action button. A button click
 * stores its row index in tempIndex, which the accept, invite and delete tasks, the config dialog
 * and onActivityResult all read later.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norroro.kxg.ctrl.IMG_BabyPortrait;
import com.norroro.kxg.ctrl.IMG_UserPortrait;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.StatisticItem;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Friend;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.RelationMessage;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks on the four baby portraits and the two baby lines; the relation row buttons use
 * operationListener instead.
 */
public class act_17_user_profile extends act_00_base implements View.OnClickListener {

    protected IMG_UserPortrait _portrait;
    protected ProgressBar _progress;

    protected TextView _nick;
    protected StatisticItem _lastLogin;
    protected StatisticItem _numberPost;
    protected StatisticItem _numberComment;

	protected View _myBabyLine;
	protected TextView _myBabyNumber;
	protected IMG_BabyPortrait _myBaby_1;
	protected IMG_BabyPortrait _myBaby_2;
	protected ImageView _myBabyArrow;
	protected View _followBabyLine;
	protected TextView _followBabyNumber;
	protected IMG_BabyPortrait _followBaby_1;
	protected IMG_BabyPortrait _followBaby_2;
	protected ImageView _followBabyArrow;

	protected TextView _relationTitle;
	protected LinearLayout _relationArea;

    /**
     * Opens the screen with request code RESULT_EDIT_USER. onActivityResult below reads a "relation" extra
     * only for that same code and RESULT_OK.
     */
    public static void GoThere(Activity from,
                               final Friend f){
        // The target is set through the application context, but the caller starts it with
        // startActivityForResult, so the result still returns to that caller.
        Intent i = new Intent(_Runtime.getAppContext(),act_17_user_profile.class);

        Bundle d = new Bundle();
        // This is the only extra, and initialParameters reads it back under the same "user" key,
        // so both must change together.
        d.putParcelable("user", f);

        from.startActivityForResult(i.putExtras(d),RESULT_EDIT_USER);
    }

    /**
     * AsyncRefresh replaces this with the parsed profile but writes the original UserID back onto
     * it.
     */
    private Friend _user;
    /**
     * These four back the portraits. Each stays null when the reply has fewer babies, and onClick
     * checks for null before it navigates.
     */
    private Baby _ownbaby_1 = null;
    private Baby _ownbaby_2 = null;
    private Baby _followbb_1 = null;
    private Baby _followbb_2 = null;

    /**
     * Holds the current user's OWNER babies from the local cache and is filled once, on the first
     * setUserRelation call. Its order matches _relationViews index for index.
     */
    private ArrayList<Baby> _mybabies = null;
	/**
	 * One holder per entry of _mybabies at the same index, created once and then updated in place.
	 */
	private ArrayList<RelationViewHolder> _relationViews = null;
    /**
     * Row index of the last relation button clicked, or -1. The tasks, the config menu and
     * onActivityResult read it when they run, not when they are created.
     */
    private int tempIndex = -1;

	/**
	 * Reads the Friend that GoThere stored under "user"; it must run before anything touches
	 * _user.
	 */
	private void initialParameters() {
        Bundle d = getIntent().getExtras();
        _user = d.getParcelable("user");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_17_user_profile);

		initialParameters();

		_navigator = (NavigationBar) findViewById(R.id.act_17_navigator);
		_navigator.setTitleText("用户资料");
        setBackButtonOnNavigator();
		// Opens private mail with the current _user, which is the refreshed entity once the
		// refresh has finished.
		_navigator.setRightButtonImage(R.drawable.title_bar_btn_mail,new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                act_09_private_mail.GoThere(act_17_user_profile.this,act_17_user_profile.this._user);
			}
		});

        _portrait = (IMG_UserPortrait) findViewById(R.id.act_17_portrait_img);
        _progress = (ProgressBar) findViewById(R.id.act_17_progress);

		_nick = (TextView) findViewById(R.id.act_17_nick);
        _lastLogin = (StatisticItem) findViewById(R.id.act_17_last_login);
        _numberPost = (StatisticItem) findViewById(R.id.act_17_number_post);
        _numberComment = (StatisticItem) findViewById(R.id.act_17_number_comment);

		_myBabyLine = findViewById(R.id.act_17_baby_my_line);
		_myBabyNumber = (TextView) findViewById(R.id.act_17_baby_my_number);
		_myBaby_1 = (IMG_BabyPortrait) findViewById(R.id.act_17_baby_my_portrait_1);
		_myBaby_2 = (IMG_BabyPortrait) findViewById(R.id.act_17_baby_my_portrait_2);
		_myBabyArrow = (ImageView) findViewById(R.id.act_17_baby_my_arrow);

		_followBabyLine = findViewById(R.id.act_17_baby_follow_line);
		_followBabyNumber = (TextView) findViewById(R.id.act_17_baby_follow_number);
		_followBaby_1 = (IMG_BabyPortrait) findViewById(R.id.act_17_baby_follow_portrait_1);
		_followBaby_2 = (IMG_BabyPortrait) findViewById(R.id.act_17_baby_follow_portrait_2);
		_followBabyArrow = (ImageView) findViewById(R.id.act_17_baby_follow_arrow);

		_relationTitle = (TextView) findViewById(R.id.act_17_my_relation_title);
		_relationArea = (LinearLayout) findViewById(R.id.act_17_relation_placeholder);

		// Shows the passed-in data right away so the header is filled while the network request
		// runs.
		setBasicUserInformation();

		// Counts read zero and portraits stay hidden until a successful refresh, so a failed
		// request leaves them this way.
		_myBabyNumber.setText("0");
		_myBaby_1.setVisibility(View.GONE);
		_myBaby_2.setVisibility(View.GONE);
		_myBabyArrow.setVisibility(View.GONE);

		_followBabyNumber.setText("0");
		_followBaby_1.setVisibility(View.GONE);
		_followBaby_2.setVisibility(View.GONE);
		_followBabyArrow.setVisibility(View.GONE);

		// The relation section stays hidden unless setUserRelation finds at least one owned baby.
		_relationTitle.setVisibility(View.GONE);
		_relationArea.setVisibility(View.GONE);

		// Started last, after every view is bound, because its callbacks write to those views.
		new AsyncRefresh().startAsync();
	}

    /**
     * Fetches the profile off the main thread; the progress bar appears in onPreExecute and is
     * hidden after the result or on cancel.
     */
    private class AsyncRefresh extends BaseAsyncTask {
        @Override
        protected void onPreExecute() {
            _progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected NetworkHelper.ReceiveData doInBackground(Void... voids) {
            return Friend.GetFriendProfile(_user.UserID);
        }

        @Override
        protected void onCancelled() {
            _progress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(NetworkHelper.ReceiveData result) {
			// On failure only the server's note is shown, and the placeholders set in onCreate
			// remain.
			if (result.isSuccess){
                // Restores the UserID that opened the screen, so the later requests and the
                // self-check in setUserRelation keep using it.
                String uid = _user.UserID;
                _user = Friend.FillEntityFromNetworkReceive(result.ReceiveJSON);
                _user.UserID = uid;
                setBasicUserInformation();

                _myBabyNumber.setText(String.valueOf(_user.OwnBabyCount));
                _followBabyNumber.setText(String.valueOf(_user.FollowBabyCount));

                // At most the first two array entries are shown. The arrow depends on
                // OwnBabyCount, not the array length: a count of 5 with 3 entries gives two
                // portraits plus the arrow.
                JSONArray ownarr = result.ReceiveJSON.optJSONArray("ownbabies");
                if (ownarr != null && ownarr.length() > 0){
                    _ownbaby_1 = Baby.FillDataByNetworkReceived(ownarr.optJSONObject(0));
                    _myBaby_1.setVisibility(View.VISIBLE);
                    _Runtime.ImageLoader.setImage(_myBaby_1, _ownbaby_1.BabyPortrait);
                    _myBaby_1.setOnClickListener(act_17_user_profile.this);

                    if (ownarr.length() > 1){
                        _ownbaby_2 = Baby.FillDataByNetworkReceived(ownarr.optJSONObject(1));
                        _myBaby_2.setVisibility(View.VISIBLE);
                        _Runtime.ImageLoader.setImage(_myBaby_2, _ownbaby_2.BabyPortrait);
                        _myBaby_2.setOnClickListener(act_17_user_profile.this);
                    }

                    // The line becomes clickable only when there are more babies than the two
                    // portrait slots; onClick checks the count again.
                    if (_user.OwnBabyCount > 2) {
                        _myBabyArrow.setVisibility(View.VISIBLE);
                        _myBabyLine.setOnClickListener(act_17_user_profile.this);
                    }
                }

                // Followed babies go through the same steps as owned ones, using FollowBabyCount
                // for the arrow.
                JSONArray followarr = result.ReceiveJSON.optJSONArray("followbabies");
                if (followarr != null && followarr.length() > 0){
                    _followbb_1 = Baby.FillDataByNetworkReceived(followarr.optJSONObject(0));
                    _followBaby_1.setVisibility(View.VISIBLE);
                    _Runtime.ImageLoader.setImage(_followBaby_1, _followbb_1.BabyPortrait);
                    _followBaby_1.setOnClickListener(act_17_user_profile.this);

                    if (followarr.length() > 1){
                        _followbb_2 = Baby.FillDataByNetworkReceived(followarr.optJSONObject(1));
                        _followBaby_2.setVisibility(View.VISIBLE);
                        _Runtime.ImageLoader.setImage(_followBaby_2, _followbb_2.BabyPortrait);
                        _followBaby_2.setOnClickListener(act_17_user_profile.this);
                    }

                    if (_user.FollowBabyCount > 2) {
                        _followBabyArrow.setVisibility(View.VISIBLE);
                        _followBabyLine.setOnClickListener(act_17_user_profile.this);
                    }
                }

				// Cleared first so a later refresh does not add duplicates. Null array items are
				// skipped, and each relation is tagged with the viewed user's ID.
				JSONArray relationarr = result.ReceiveJSON.optJSONArray("relations");
                _user.UserRelations.clear();
				if (relationarr != null){
					int count = relationarr.length();
					for (int i=0;i<count;i++){
						JSONObject obj = relationarr.optJSONObject(i);
						if (obj != null) {
                            Relation r = Relation.FillEntityFromNetworkReceive(obj);
                            r.UserID = _user.UserID;
                            _user.UserRelations.add(r);
                        }
					}
				}

                // Must run after the relations are rebuilt, because rows are matched to them by
                // BabyID.
                setUserRelation();
            }
            else {
                MiscHelper.showNews(result.ReceiveNote);
            }
            // Hidden on both the success and failure paths.
            _progress.setVisibility(View.GONE);
        }
    }

    /**
     * Runs twice: once with the passed Friend and again after the refresh. IsOnline takes priority
     * over the last-login time.
     */
    private void setBasicUserInformation(){
        _Runtime.ImageLoader.setImage(_portrait, _user.UserPortrait);
        _nick.setText(_user.UserNick);
        if (_user.IsOnline)
            _lastLogin.setNumber("在线");
        else
            _lastLogin.setNumber(DateTimeHelper.getTimeDescription(_user.LastLoginDate));
        _numberPost.setNumber(_user.PostCount);
        _numberComment.setNumber(_user.CommentCount);
    }

	/**
	 * Does nothing when the viewed user is the current user, since there is no relation to
	 * oneself.
	 */
	private void setUserRelation(){
		if (!_user.UserID.equals(_Runtime.User.UserID)) {
			// The cache is read only on the first call, so babies added to the cache later do not
			// show on this screen.
			if (_mybabies == null) {
				_mybabies = new ArrayList<Baby>();
                ArrayList<Baby> bbs = new ArrayList<Baby>();
                Baby.GetMyBabiesFromLocalCache(bbs);
                for (Baby b : bbs) if (b.MyPermission == Constants.Permission.OWNER) _mybabies.add(b);
			}
			if (!_mybabies.isEmpty()) {

				_relationTitle.setVisibility(View.VISIBLE);
				_relationArea.setVisibility(View.VISIBLE);

				int count = _mybabies.size();

				// Rows are built on the first call only. With n babies the area gets n rows and
				// n-1 dividers between them; for example, 3 babies give 5 children.
				if (_relationViews == null) {
					_relationViews = new ArrayList<RelationViewHolder>();

					for (int i = 0; i < count; i++) {
						Baby b = _mybabies.get(i);
						RelationViewHolder v = new RelationViewHolder();
						_relationArea.addView(v.rView);
						_relationViews.add(v);
						if (i != count - 1) {
							View line = new View(this);
							line.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT, 1));
							line.setBackgroundResource(R.color.general_divider_color);
							_relationArea.addView(line);
						}

						// Takes the first relation whose BabyID matches this row's baby.
						for (Relation r : _user.UserRelations) {
							if (r.BabyID.equals(b.BabyID)) {
								v.entity = r;
								break;
							}
						}
						if (v.entity == null) {// 新建临时对象防止逻辑操作空指针
							v.entity = new Relation();
                            v.entity.BabyID = b.BabyID;
                            v.entity.UserID = _user.UserID;
                            v.entity.UserPermission = Constants.Permission.VISITOR;
                            v.entity.UserRelation = "亲友";
                            v.entity.VisitorType = Constants.VisitorFlag.NONE;
                            // The placeholder also goes into _user.UserRelations, so the row and
                            // the list share one object.
                            _user.UserRelations.add(v.entity);
						}
					}
				}

				// Redraws every row. VISITOR with APPLYING shows the accept button, INVITING hides
				// the button, and any other visitor type shows the add button. A non-visitor shows
				// its relation name and the config button.
				for (int j = 0; j < count; j++) {
					RelationViewHolder ri = _relationViews.get(j);
					Baby bi = _mybabies.get(j);
					if (ri.entity.UserPermission == Constants.Permission.VISITOR) {
						if (ri.entity.VisitorType == Constants.VisitorFlag.APPLYING) {
							ri.rText.setText("TA正在申请关注 " + bi.BabyNick);
							ri.rButton.setVisibility(View.VISIBLE);
							ri.rButton.setImageResource(R.drawable.icon_accept);
						} else if (ri.entity.VisitorType == Constants.VisitorFlag.INVITING) {
							ri.rText.setText("已邀请TA关注 " + bi.BabyNick);
							ri.rButton.setVisibility(View.GONE);
						} else {
							ri.rText.setText("TA还没有关注 " + bi.BabyNick);
							ri.rButton.setVisibility(View.VISIBLE);
							ri.rButton.setImageResource(R.drawable.icon_add);
						}
					} else {
						ri.rText.setText("TA是 " + bi.BabyNick + " 的 "
								+ ri.entity.UserRelation);
						ri.rButton.setVisibility(View.VISIBLE);
						ri.rButton.setImageResource(R.drawable.icon_config);
					}
					// The tag holds the row index as an Integer, which operationListener turns
					// back into a number through String.valueOf.
					ri.rButton.setTag(j);
					ri.rButton.setOnClickListener(operationListener);
				}
			}
		}
	}

    /**
     * APPLYING accepts at once with no confirmation, NONE asks to confirm an invite, and a
     * non-visitor opens the config menu. Other visitor types do nothing.
     */
    private View.OnClickListener operationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tag that cannot be parsed becomes -1, and the click is then ignored.
            tempIndex = MiscHelper.parseInt(String.valueOf(v.getTag()), -1);
            if (tempIndex != -1) {
                RelationViewHolder ri = _relationViews.get(tempIndex);
                if (ri.entity.UserPermission == Constants.Permission.VISITOR) {
                    if (ri.entity.VisitorType == Constants.VisitorFlag.APPLYING) {
                        new AsyncHandleApplication().startAsync();
                    } else if (ri.entity.VisitorType == Constants.VisitorFlag.NONE) {
                        showDialog(DIALOG_INVITE_CONFIRM);
                    }
                } else {
                    showDialog(DIALOG_CONFIG_MENU);
                }
            }
        }
    };

	/**
	 * Accepts the viewed user's application for the baby at tempIndex. On success the row becomes
	 * READER with the default relation name and visitor type NONE, and the rows are redrawn.
	 */
	private class AsyncHandleApplication extends BaseAsyncTask{
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... voids) {
			Baby bi = _mybabies.get(tempIndex);
			return RelationMessage.HandleApplication(_user.UserID, bi.BabyID, true);
		}
		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result){
			MiscHelper.showNews("已接受TA的申请");
			RelationViewHolder ri = _relationViews.get(tempIndex);
			ri.entity.UserPermission  = Constants.Permission.READER;
			ri.entity.UserRelation = "亲友";
			ri.entity.VisitorType = Constants.VisitorFlag.NONE;
			setUserRelation();
		}
	}

	/**
	 * Sends an invitation for the baby at tempIndex; on success the row is marked INVITING, which
	 * hides its button on redraw.
	 */
	private class AsyncInvite extends BaseAsyncTask{
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... voids) {
			Baby bi = _mybabies.get(tempIndex);
			return RelationMessage.InviteInternal(_user.UserID,bi.BabyID);
		}
		@Override
		protected void onSuccess(NetworkHelper.ReceiveData result){
			MiscHelper.showNews("邀请已发送");
			RelationViewHolder ri = _relationViews.get(tempIndex);
			ri.entity.VisitorType  = Constants.VisitorFlag.INVITING;
			setUserRelation();
		}
	}

    /**
     * Removes the viewed user's link to the baby at tempIndex, then updates the row and the local
     * cache.
     */
    private class AsyncDeleteFriend extends BaseAsyncTask{
        @Override
        protected NetworkHelper.ReceiveData doInBackground(Void... voids) {
            Baby bi = _mybabies.get(tempIndex);
            return Relation.DeleteFriend(_user.UserID,bi.BabyID);
        }
        @Override
        protected void onSuccess(NetworkHelper.ReceiveData result){
            MiscHelper.showNews("已取消该用户对您宝宝的关注");
            RelationViewHolder ri = _relationViews.get(tempIndex);
            // Reset to the non-member state.
            ri.entity.UserPermission  = Constants.Permission.VISITOR;
            ri.entity.UserRelation = "";

            // Redrawn with VISITOR permission, so the config button goes away and the row shows
            // the visitor text for its unchanged VisitorType.
            setUserRelation();

            // Reads the user's cached relations. With more than one, only this relation is deleted
            // from the cache; otherwise the whole user entry is removed. For example, 2 cached
            // relations delete just this one.
            ArrayList<Relation> rs = new ArrayList<Relation>();
            Relation.ReadDataFromLocalCacheByUser(rs,_user.UserID);
            if (rs.size() > 1) {//还有其他关系
                ri.entity.DeleteDataInLocalCache();
            } else {
                _user.DeleteDataInLocalCache();
            }
        }
    }

    /**
     * Dialog IDs passed to showDialog and built in onCreateDialog.
     */
    protected static final int DIALOG_INVITE_CONFIRM = 17901;
    protected static final int DIALOG_CONFIG_MENU = 17902;

    @Override
    protected Dialog onCreateDialog(int DialogID) {
        // The base class gets the first chance; these dialogs are built only when it returns null.
        // Because they read tempIndex on click, a reused dialog still acts on the row clicked
        // last.
        Dialog retval = super.onCreateDialog(DialogID);
        if (retval == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            switch (DialogID) {
                case DIALOG_INVITE_CONFIRM:
                    // Not cancelable, so the user must answer yes or no.
                    builder.setMessage("确认要邀请TA关注宝宝吗？")
                            .setCancelable(false)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    new AsyncInvite().startAsync();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    retval = builder.create();
                    break;
                case DIALOG_CONFIG_MENU:
                    builder.setTitle("请选择")
                            .setItems(new String[] {
                                    "修改用户关系",
                                    "取消关注"
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Item 0 opens the relation editor for the row's entity, whose
                                    // result comes back in onActivityResult; item 1 deletes the
                                    // link.
                                    if (which == 0) {
                                        RelationViewHolder ri = _relationViews.get(tempIndex);
                                        act_18_change_relation.GoThere(act_17_user_profile.this,ri.entity);
                                    } else if (which == 1) {
                                        new AsyncDeleteFriend().startAsync();
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    retval = builder.create();
                    break;
            }
        }
        return retval;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the holder's entity at tempIndex is replaced by the returned relation; the old
        // object stays in _user.UserRelations.
        if (resultCode == RESULT_OK && requestCode == RESULT_EDIT_USER) {
            Relation r = data.getParcelableExtra("relation");
            if (r != null){
                RelationViewHolder ri = _relationViews.get(tempIndex);
                ri.entity = r;
                setUserRelation();
            }
        }
    }

    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.act_17_baby_my_line:
			if (_user.OwnBabyCount > 2) act_16_baby_list.GoThere(this, _user.UserID,_user.UserNick, true);
			break;
		case R.id.act_17_baby_my_portrait_1:
			if (_ownbaby_1 != null) {
				if (_ownbaby_1.MyPermission == Constants.Permission.VISITOR){
					act_12_baby_profile.GoThere(this, _ownbaby_1);
				} else {
					act_11_baby_path.GoThere(this, _ownbaby_1);
				}
			}
			break;
		case R.id.act_17_baby_my_portrait_2:
			if (_ownbaby_2 != null){
				if (_ownbaby_2.MyPermission == Constants.Permission.VISITOR){
					act_12_baby_profile.GoThere(this, _ownbaby_2);
				} else {
					act_11_baby_path.GoThere(this, _ownbaby_2);
				}
			}
			break;
		case R.id.act_17_baby_follow_line:
			if (_user.FollowBabyCount > 2) act_16_baby_list.GoThere(this, _user.UserID,_user.UserNick, false);
			break;
		case R.id.act_17_baby_follow_portrait_1:
			if (_followbb_1 != null){
				if (_followbb_1.MyPermission == Constants.Permission.VISITOR){
					act_12_baby_profile.GoThere(this, _followbb_1);
				} else {
					act_11_baby_path.GoThere(this, _followbb_1);
				}
			}
			break;
		case R.id.act_17_baby_follow_portrait_2:
			if (_followbb_2 != null){
				if (_followbb_2.MyPermission == Constants.Permission.VISITOR){
					act_12_baby_profile.GoThere(this, _followbb_2);
				} else {
					act_11_baby_path.GoThere(this, _followbb_2);
				}
			}
			break;
		}
	}

	/**
	 * One relation row. Its entity is null until setUserRelation assigns a matching relation or a
	 * placeholder, which happens before the first redraw.
	 */
	class RelationViewHolder{
		View rView;
		TextView rText;
		ImageView rButton;
		Relation entity = null;

		public RelationViewHolder(){
			// Inflated without a parent, so layout parameters are set here before the view is
			// added to the relation area.
			rView = LayoutInflater.from(_Runtime.getAppContext()).inflate(R.layout.item_user_profile_relation,null);
			rView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

			rText = (TextView)rView.findViewById(R.id.item_relation_description);
			rButton = (ImageView)rView.findViewById(R.id.item_relation_icon);

			entity = null;
		}
	}
}

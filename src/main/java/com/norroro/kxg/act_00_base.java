/*
 * A base activity that the app's other screens extend for shared behaviour. On create it registers
 * with _Runtime and, if VersionUpdate reports a new version, shows the update prompt. Sliding side
 * menus work through one chain: the navigator's parent is the content view, and that view's parent
 * is the container. The menus go into the container beneath the content, a cover view goes on top,
 * and toggling a menu shifts the content with margins and a translate animation. Dialogs are
 * created and refreshed by ID, with protected hooks for subclasses, and BaseAsyncTask runs
 * listener work behind the progress dialog.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.norroro.kxg.ctrl.Cloud_EmotionComment;
import com.norroro.kxg.ctrl.FriendsMenu;
import com.norroro.kxg.ctrl.MenuCover;
import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ctrl.SystemMenu;
import com.norroro.kxg.ds.Baby;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.ds.VersionUpdate;
import com.norroro.kxg.util.DateTimeHelper;
import com.norroro.kxg.util.FileHelper;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

import java.io.File;
import java.util.Date;

public class act_00_base extends Activity {

	//异步事件
	public static final int DIALOG_PROGRESS = 2;
	//基类方法
	protected static final int DIALOG_EXIT = 0;
	/**
	 * Dialog IDs passed to showDialog and switched on in onCreateDialog and onPrepareDialog, so
	 * each value must stay distinct from the others.
	 */
	protected static final int DIALOG_UNSAVE = 1;
	protected static final int DIALOG_IMAGE = 3;
	protected static final int DIALOG_DATE = 4;
	protected static final int DIALOG_RELATION = 5;
	protected static final int DIALOG_RELATION_SET = 6;
	protected static final int DIALOG_EMOTION = 7;
	protected static final int DIALOG_UPDATE = 8;
	//参数
	protected static final int RESULT_EDIT_BABY = 9001;
	//参数
	protected static final int RESULT_CONTENT = 9002;
	//参数
	protected static final int RESULT_EDIT_USER = 9003;
	
	
	//所有子类都需要
	protected NavigationBar _navigator = null;
	//系统菜单容器,在子类中不需要
	private View _contentView = null;
	/**
	 * Parent of _contentView; both menus and the cover view are added here, and both fields are
	 * filled lazily by assertParentView.
	 */
	private ViewGroup _containerView = null;
	//阴影层
	private MenuCover _coverView = null;
	//好友菜单
	protected FriendsMenu _friendsView = null;
	//总系统菜单
	private SystemMenu _systemView = null;
	//是否正在加载数据，在子类中不需要
	protected boolean _isLoading = false;
	//是否背景activity要接收返回值
	private boolean isReturnResult = false;
	//表情评论所对应的列表项视图
	protected View _tempViewInList = null;

	/**
	 * Registration comes before CheckUpdate because CheckUpdate may call showDialog on this
	 * activity straight away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Runtime.assertEnvironment(this);
		_Runtime.addActivity(this);
		CheckUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, including when another activity of the app opens on top of this
		// one.
		_Runtime.clean();
	}

	/**
	 * Returns true at once when both views are cached. Otherwise it takes the navigator's direct
	 * parent as the content view and that view's parent as the container. It returns false while
	 * _navigator is null, so subclasses must assign _navigator before calling either
	 * set...MenuOnNavigator method.
	 */
	private boolean assertParentView() {
		if (_contentView != null && _containerView != null)
			return true;
		if (_navigator == null)
			return false;
		ViewParent parent = _navigator.getParent();
		if (parent instanceof View)
			_contentView = (View) parent;
		if (_contentView == null)
			return false;
		// The else binds to the inner if, so a content view that is reported as its own parent is
		// rejected and leaves the container null.
		if (_contentView.getParent() instanceof ViewGroup)
			if (_contentView.getParent() == _contentView)
				return false;
			else
				_containerView = (ViewGroup) _contentView.getParent();
		if (_containerView == null)
			return false;
		return true;
	}

	/**
	 * Built only once and appended last, after the menus were inserted at index 0, so it sits
	 * above the content. Tapping it toggles whichever menu is showing, which closes that menu.
	 */
	private void addCoverView() {
		if (_coverView != null)
			return;
		if (!assertParentView())
			return;
		// 添加阴影层
		_coverView = new MenuCover(this, null);
		_containerView.addView(_coverView);
		_coverView.setCoverListener(new MiscHelper.SomethingListener() {
			@Override
			public boolean doSomething(Object object) {
				// 左移
				if (_systemView != null && _systemView.isShowing)
					showSystemMenu();
				// 右移
				if (_friendsView != null && _friendsView.isShowing)
					showFriendsMenu();
				return false;
			}
		});
	}

	/**
	 * Does nothing until addCoverView has succeeded; alignright is true for the left system menu
	 * and false for the right friends menu.
	 */
	private void enableCoverView(boolean isenable, boolean alignright) {
		if (_coverView != null) {
			_coverView.setCoverEnable(isenable);
			_coverView.setCoverAlign(alignright);
		}
	}

	/**
	 * The menu key is consumed with no action, back goes to onBackPressed, and every other key
	 * returns false without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;

		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			break;

		default:
			handle = false;
		}
		return handle;
	}

	/**
	 * Consumes long presses of the menu key so they have no effect.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;

		default:
			return false;
		}
	}

	/**
	 * The navigator button is set even when the parent lookup fails, but then no menu is added and
	 * clicks do nothing. The friends menu goes in at index 0, so it is drawn beneath the content
	 * view.
	 */
	protected void setFriendsMenuOnNavigator(Baby baby) {
		if (_navigator == null)
			return;
		_navigator.setRightButtonImage(R.drawable.title_bar_btn_friend, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFriendsMenu();
			}
		});
		if (!assertParentView())
			return;
		// 添加好友菜单
		_friendsView = new FriendsMenu(this, null);
		_containerView.addView(_friendsView, 0);
		_friendsView.setBaby(baby);
		addCoverView();
	}

	/**
	 * Toggles the right-hand menu. The width is the screen width minus leave_width_dimen, positive
	 * when opening and negative when closing. With a width of 720 and a dimen of 120, opening sets
	 * margins of -600 and 600, which shifts the content 600 pixels left. The animation then starts
	 * 600 pixels to the right, at the old spot, and slides to the new one.
	 */
	private void showFriendsMenu() {
		if (!assertParentView())
			return;
		if (_friendsView == null)
			return;
		int width = 0;
		_friendsView.isShowing = !_friendsView.isShowing;
		if (_friendsView.isShowing)
			// 展示的是右侧分享聊天视图
			width = (MiscHelper.CurrentWidthInPixel - getResources()
					.getDimensionPixelSize(R.dimen.leave_width_dimen));
		else
			width = -(MiscHelper.CurrentWidthInPixel - getResources()
					.getDimensionPixelSize(R.dimen.leave_width_dimen));
		enableCoverView(_friendsView.isShowing, false);

		// Hides the other menu so that only the friends menu shows beneath the content.
		if (_systemView != null)
			_systemView.setVisibility(View.INVISIBLE);
		_friendsView.setVisibility(View.VISIBLE);
		_friendsView.showMenu();
		// 使内容层左移
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _contentView
				.getLayoutParams();
		// A negative width means closing, so the margins are reset and the content returns to its
		// normal place.
		if (width < 0) {
			lp.setMargins(0, 0, 0, 0);
			lp.gravity = Gravity.LEFT;
		} else {
			lp.setMargins(-width, 0, width, 0);
			lp.gravity = Gravity.LEFT;
		}
		_contentView.setLayoutParams(lp);
		_contentView.invalidate();
		// 动画
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, width, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F);
		animation.setDuration(400);
		animation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillAfter(false);
		_contentView.startAnimation(animation);
	}

	/**
	 * Sets the left button to open the system menu and shows the total notification count from
	 * _Runtime.MSG on the navigator badge.
	 */
	protected void setSystemMenuOnNavigator() {
		if (_navigator == null)
			return;
		_navigator.setLeftButtonImage(R.drawable.title_bar_btn_menu,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showSystemMenu();
					}
				});
		//设置消息提示
		_navigator.NotificationIcon.setNumber(_Runtime.MSG.getTotalNotificationNumber());
		if (!assertParentView())
			return;
		// 添加左侧系统菜单
		_systemView = new SystemMenu(this, null);
		_containerView.addView(_systemView, 0);
		addCoverView();
	}

	/**
	 * Toggles the left-hand menu, using the same width as showFriendsMenu but moving the content
	 * right. With a width of 600, the window grows to the screen width plus 600, and the content
	 * gets a left margin of 600 and right gravity. The animation starts at -600, which is where
	 * the content was before the move.
	 */
	private void showSystemMenu() {
		if (!assertParentView())
			return;
		if (_systemView == null)
			return;
		int width = 0;
		_systemView.isShowing = !_systemView.isShowing;
		if (_systemView.isShowing)
			// 展示的是左侧菜单
			width = (MiscHelper.CurrentWidthInPixel - getResources()
					.getDimensionPixelSize(R.dimen.leave_width_dimen));
		else
			width = -(MiscHelper.CurrentWidthInPixel - getResources()
					.getDimensionPixelSize(R.dimen.leave_width_dimen));

		enableCoverView(_systemView.isShowing, true);
		if (_friendsView != null)
			_friendsView.setVisibility(View.INVISIBLE);
		_systemView.setVisibility(View.VISIBLE);
		_systemView.showMenu();
		//使内容层右移
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _contentView
				.getLayoutParams();
		if (width < 0) {
			// Closing puts the window back to the screen size that opening had enlarged.
			getWindow().setLayout(MiscHelper.CurrentWidthInPixel, MiscHelper.CurrentHeightInPixel);
			lp.setMargins(0, 0, 0, 0);
			lp.gravity = Gravity.LEFT;
		} else {
			getWindow().setLayout(MiscHelper.CurrentWidthInPixel + width, MiscHelper.CurrentHeightInPixel);
			lp.setMargins(width, 0, 0, 0);
			lp.gravity = Gravity.RIGHT;
		}
		_contentView.setLayoutParams(lp);
		_contentView.invalidate();
		// 动画
		TranslateAnimation animation = new TranslateAnimation(
				Animation.ABSOLUTE, -width, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F);
		animation.setDuration(400);
		animation
				.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setFillAfter(false);
		_contentView.startAnimation(animation);
	}

	protected boolean isLoading() {
		return _isLoading;
	}

	/**
	 * The false branch calls dismissDialog, which requires that DIALOG_PROGRESS was shown before
	 * through showDialog, so calls should come in true and false pairs.
	 */
	protected void enableProgress(boolean b) {
		if (b)
			showDialog(DIALOG_PROGRESS);
		else
			dismissDialog(DIALOG_PROGRESS);
	}

	/**
	 * The argument has the opposite meaning of loading: false shows the spinner and sets
	 * _isLoading, and true hides the spinner and clears it.
	 */
	protected void enableControlsWhenAsync(boolean enable) {
		enableProgress(!enable);
		_isLoading = !enable;
	}

	// 添加导航返回按钮
	protected void setBackButtonOnNavigator() {
		if (_navigator == null)
			return;
		_navigator.setLeftButtonImage(R.drawable.title_bar_btn_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	/**
	 * At the task root it asks whether to exit the app. Otherwise, if a subclass reports unsaved
	 * input, it asks whether to discard. If neither applies, it sets RESULT_OK when
	 * setReturnResult was called, then finishes.
	 */
	@Override
	public void onBackPressed() {
		if (this.isTaskRoot())
			showDialog(DIALOG_EXIT);
		else if (promptUnsave())
			showDialog(DIALOG_UNSAVE);
		else {
			checkReturnResult();
			finish();
		}
	}

	/**
	 * Hook for subclasses: return true when leaving should first ask whether to discard the input.
	 */
	protected boolean promptUnsave() {
		return false;
	}

	/**
	 * The flag is read only on the plain back path in onBackPressed; the discard dialog finishes
	 * without setting a result.
	 */
	protected void setReturnResult() {
		isReturnResult = true;
	}

	protected void setResultAndReturnBack() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	protected void setResultAndReturnBack(Intent result) {
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	private void checkReturnResult() {
		if (isReturnResult)
			setResult(Activity.RESULT_OK);
	}

	/**
	 * An inner, non-static task, so it drives this activity's progress dialog. The setters return
	 * this for chaining and must be called before startAsync.
	 */
	public class BaseAsyncTask extends
			AsyncTask<Void, Integer, NetworkHelper.ReceiveData> {
		protected boolean _isEnableControl = true;
		protected boolean _isReportFailure = true;
		protected String _successNote = null;
		protected SimpleAsyncListener _listener = null;

		/**
		 * The task is registered with _Runtime before execute; an AsyncTask instance can be
		 * executed only once.
		 */
		public void startAsync() {
			_Runtime.addTask(this);
			execute();
		}

		public BaseAsyncTask setIsEnableControl(boolean is) {
			_isEnableControl = is;
			return this;
		}

		public BaseAsyncTask setIsReportFailure(boolean is) {
			_isReportFailure = is;
			return this;
		}

		public BaseAsyncTask setSuccessNote(String text) {
			_successNote = text;
			return this;
		}

		public BaseAsyncTask setAsyncProcess(SimpleAsyncListener l) {
			_listener = l;
			return this;
		}

		/**
		 * When control handling is on, the spinner shows and loading is set. Both onCancelled and
		 * onPostExecute undo this.
		 */
		@Override
		protected void onPreExecute() {
			if (_isEnableControl)
				enableControlsWhenAsync(false);
		}

		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params) {
			return _listener == null ? null : _listener
					.SimpleAsyncProcess();
		}

		@Override
		protected void onCancelled() {
			if (_isEnableControl)
				enableControlsWhenAsync(true);
		}

		/**
		 * A null result is ignored, a successful one goes to onSuccess, and a failure shows
		 * ReceiveNote only when failure reporting is on.
		 */
		@Override
		protected void onPostExecute(NetworkHelper.ReceiveData result) {
			if (_isEnableControl)
				enableControlsWhenAsync(true);
			if (result != null)
				if (result.isSuccess)
					onSuccess(result);
				else if (_isReportFailure)
					MiscHelper.showNews(result.ReceiveNote);
		}

		/**
		 * Shows the success note only when it is non-empty; an override that skips super loses the
		 * note.
		 */
		protected void onSuccess(NetworkHelper.ReceiveData result) {
			if (_successNote != null && _successNote.length() > 0)
				MiscHelper.showNews(_successNote);
		}
	}
	
	/**
	 * Called from doInBackground, so implementations run on a background thread.
	 */
	public interface SimpleAsyncListener {
		NetworkHelper.ReceiveData SimpleAsyncProcess();
	}
	
	//日期读取
	protected Date getDateForDialog() {
		// Default date for the picker. Subclasses may override it, and it is read when the dialog
		// is created and again each time it is prepared.
		return DateTimeHelper.Now();
	}
	//日期保存
	protected void setDateForDialog(String date) {}
	//关系保存
	protected void setRelationForDialog(String relation) {}
	
	/**
	 * The framework builds each ID's dialog once and then reuses it, which is why onPrepareDialog
	 * refreshes the date, the emotion target and the update text.
	 */
	@Override
	protected Dialog onCreateDialog(int DialogID) {
		Dialog retval = null;
		AlertDialog.Builder di = new AlertDialog.Builder(this);
		switch (DialogID) {
		case DIALOG_EXIT:
			di.setMessage("确实要退出开心果吗？")
					.setCancelable(false)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									MiscHelper.Vibrate();
									// Vibrates, then shuts down through _Runtime with the argument
									// true.
									_Runtime.shutdown(true);
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			retval = di.create();
			break;
		case DIALOG_UNSAVE:
			di.setMessage("是否放弃所输入的内容？")
					.setCancelable(false)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Finishes without setting a result, even if setReturnResult
									// was called.
									finish();
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			retval = di.create();
			break;
		case DIALOG_PROGRESS:
			// Not cancellable, so only enableProgress(false) can close it.
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setMessage("请稍候...");
			dlg.setCancelable(false);
			retval = dlg;
			break;
		case DIALOG_IMAGE:
			String[] item = new String[] { "拍照", "用户相册" };
			di.setTitle("选择图片")
					.setItems(item, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Request code 111 is the camera, which writes to tmp.jpg under
							// FileHelper's local path; 222 is the gallery picker. Subclasses
							// receive both in onActivityResult.
							if (which == 0) {// 拍照
								Intent it = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// 下面这句指定调用相机拍照后的照片存储的路径
								it.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(new File(FileHelper
												.getLocalPath("tmp.jpg"))));
								startActivityForResult(it, 111);
							} else if (which == 1) {// 用户相册
								Intent intent = new Intent(
										Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, 222);
							}
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			retval = di.create();
			break;
		case DIALOG_DATE:
			Date dt = getDateForDialog();
			DatePickerDialog d = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// monthOfYear counts from zero, so one is added, and single digits are
							// zero-padded; monthOfYear 2 with dayOfMonth 5 yields the suffix
							// "-03-05".
							String M = monthOfYear + 1 < 10 ? "0"
									+ String.valueOf(monthOfYear + 1) : String
									.valueOf(monthOfYear + 1);
							String D = dayOfMonth < 10 ? "0"
									+ String.valueOf(dayOfMonth) : String
									.valueOf(dayOfMonth);
							String dt = String.valueOf(year)
									+ "-" + M + "-" + D;
							setDateForDialog(dt);
						}
					}, dt.getYear() + 1900, dt.getMonth(), dt.getDate());
			retval = d;
			break;
		case DIALOG_RELATION:
			di.setTitle("与宝宝的关系")
					.setSingleChoiceItems(
							Relation.Collection,
							-1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The last entry of Relation.Collection opens free-text entry
									// instead of being saved as a relation.
									if (which == Relation.Collection.length - 1)
										showDialog(DIALOG_RELATION_SET);
									else
										setRelationForDialog(Relation
												.Collection[which]);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			retval = di.create();
			break;
		case DIALOG_RELATION_SET:
			final EditText relationText = new EditText(this);
			di.setTitle("输入与宝宝的关系")
					.setView(relationText)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									MiscHelper.closeSoftKeyboard(relationText
											.getWindowToken());
									dialog.dismiss();
									// Empty input only shows a note, and setRelationForDialog is
									// not called.
									if (relationText.getText().length() == 0)
										MiscHelper.showNews("什么都没写哦");
									else
										setRelationForDialog(relationText
												.getText().toString());
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									MiscHelper.closeSoftKeyboard(relationText
											.getWindowToken());
									dialog.dismiss();
								}
							});
			retval = di.create();
			break;
		case DIALOG_EMOTION:
			retval = new Cloud_EmotionComment(this);
			((Cloud_EmotionComment)retval).setProperty(_tempViewInList, emotionListener);
			break;
		case DIALOG_UPDATE:
			di.setTitle("检测到新版本")
					.setCancelable(false)
					.setPositiveButton("更新",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									// Clearing HasNewVersion stops CheckUpdate from prompting
									// again in later activities; the download then starts.
									VersionUpdate ver = VersionUpdate.getNewVersion();
									ver.HasNewVersion = false;
									new AsyncUpdate().execute();
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									VersionUpdate.getNewVersion().HasNewVersion = false;
								}
							});
			retval = di.create();
			// Also called from onPrepareDialog because the dialog is cached after creation.
			setUpdateMessage(retval);
			break;
		}
		return retval;
	}

	@Override
	protected void onPrepareDialog(int DialogID, Dialog dialog) {
		switch (DialogID) {
		case DIALOG_DATE: {
			Date dt = getDateForDialog();
			DatePickerDialog d = (DatePickerDialog) dialog;
			d.updateDate(dt.getYear() + 1900, dt.getMonth(), dt.getDate());
			break;
		}
		case DIALOG_EMOTION: {
			Cloud_EmotionComment d = (Cloud_EmotionComment) dialog;
			d.setProperty(_tempViewInList, emotionListener);
			break;
		}
		case DIALOG_UPDATE:
			setUpdateMessage(dialog);
			break;
		}
	}

	/**
	 * Clears _tempViewInList before calling the hook, so inside clickEmotionComment that field is
	 * already null.
	 */
	private MiscHelper.SomethingListener emotionListener = new MiscHelper.SomethingListener() {
		@Override
		public boolean doSomething(Object object) {
			_tempViewInList = null;
			String content = String.valueOf(object);
			clickEmotionComment(content);
			return false;
		}
	};
	
	protected void clickEmotionComment(String content) {}
	
	/**
	 * Runs in every subclass's onCreate, so the prompt appears in each activity that opens until a
	 * button clears HasNewVersion.
	 */
	private void CheckUpdate() {
		if (VersionUpdate.getNewVersion().HasNewVersion)
			showDialog(DIALOG_UPDATE);
	}
	
	/**
	 * Casts to AlertDialog, so it must only receive the DIALOG_UPDATE dialog.
	 */
	private void setUpdateMessage(Dialog d) {
		String content = "新版本号：" + VersionUpdate.getNewVersion().VersionName + "\n"
				+ VersionUpdate.getNewVersion().VersionDescription;
		AlertDialog ad = (AlertDialog)d;
		ad.setMessage(content);
	}
	
	/**
	 * Downloads the new version behind a horizontal, non-cancellable progress dialog, then
	 * installs it on success or shows an error note on failure.
	 */
	private class AsyncUpdate extends AsyncTask<Void, Integer, Boolean> {
		private ProgressDialog _dialog = null;

		@Override
		protected void onPreExecute() {
			_dialog = new ProgressDialog(act_00_base.this);
			_dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_dialog.setMessage("正在下载，请稍候...");
			_dialog.setCancelable(false);
			_dialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return VersionUpdate.downloadNewVersion(new MiscHelper.SomethingListener() {
				@Override
				public boolean doSomething(Object object) {
					// Progress values reach this listener as objects. They are parsed with a
					// default of 0, and publishProgress hands them to onProgressUpdate on the UI
					// thread.
					publishProgress(MiscHelper.parseInt(String.valueOf(object), 0));
					return false;
				}
			});
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress that arrives after cancellation is dropped, so the bar is not updated any
			// further.
			if (isCancelled())
				return;
			_dialog.setProgress(progress[0]);
		}

		@Override
		protected void onCancelled() {
			_dialog.dismiss();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			_dialog.dismiss();
			if (result)
				VersionUpdate.installNewVersion(act_00_base.this);
			else
				MiscHelper.showNews("下载错误");
		}
	}
}

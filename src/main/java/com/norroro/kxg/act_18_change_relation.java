/*
 * Lets the user edit one relation's label and its editor or reader permission. GoThere packs the
 * relation into the intent, and onCreate reads it back through initialParameters, then fills the
 * label and checks the matching radio button. Tapping the label row opens the relation dialog,
 * whose choice comes back through setRelationForDialog. The navigator's right button copies the
 * text and radio choice into the relation and runs AsyncChangeRelation, which calls ChangeRelation
 * off the UI thread. On success it returns the updated relation as the result, under the same key.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norroro.kxg.ctrl.NavigationBar;
import com.norroro.kxg.ds.Relation;
import com.norroro.kxg.util.Constants;
import com.norroro.kxg.util.MiscHelper;
import com.norroro.kxg.util.NetworkHelper;
import com.norroro.kxg.util._Runtime;

public class act_18_change_relation extends act_00_base
{
	/**
	 * The object read from the intent; the save listener changes its fields in place, and this
	 * same object is handed back as the result.
	 */
	private Relation			_currentRelation;

	protected RadioGroup	_permissionRadio;

	protected TextView		_relationText;

	/**
	 * Starts this screen with request code RESULT_EDIT_USER so the caller can match the result, passing the
	 * relation under the "relation" key.
	 */
	public static void GoThere(Activity from, Relation rela)
	{
		Intent intent = new Intent(_Runtime.getAppContext(), act_18_change_relation.class);
		Bundle parameter = new Bundle();
		parameter.putParcelable("relation", rela);

		from.startActivityForResult(intent.putExtras(parameter), RESULT_EDIT_USER);
	}

	/**
	 * Precondition: the intent must carry the extras that GoThere puts in. Without extras, bun is
	 * null and the next line throws NullPointerException.
	 */
	private void initialParameters()
	{
		Intent it = getIntent();
		Bundle bun = it.getExtras();
		_currentRelation = bun.getParcelable("relation");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_18_change_relation);

		// Must run before the label is filled further down, since that step reads
		// _currentRelation.
		initialParameters();

		_navigator = (NavigationBar) findViewById(R.id.act_18_navigator);

		_navigator.setTitleText("修改用户关系");
		setBackButtonOnNavigator();

		_navigator.setRightButtonText("完  成", saveListener);

		_relationText = (TextView) findViewById(R.id.act_18_baby_relation);
		_permissionRadio = (RadioGroup) findViewById(R.id.act_18_permission);

		findViewById(R.id.act_18_baby_relation_line).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// relation selection dialog
				showDialog(DIALOG_RELATION);
			}
		});

		_relationText.setText(_currentRelation.UserRelation);
		// 1 = editor, 2 = reader
		if (_currentRelation.UserPermission == Constants.Permission.EDITOR)
		{
			_permissionRadio.check(R.id.act_18_permission_editor);
		}
		else if (_currentRelation.UserPermission == Constants.Permission.READER)
		{
			_permissionRadio
				.check(R.id.act_18_permission_reader);
		}
	}

	private View.OnClickListener	saveListener	= new View.OnClickListener()
																			{
																				@Override
																				public void onClick(View v)
																				{
																					// The fields are written before the task starts, so
																					// _currentRelation already holds the new values
																					// while the request is running.
																					_currentRelation.UserRelation = _relationText.getText()
																						.toString();
																					// getCheckedRadioButtonId returns -1 when nothing is
																					// checked. A group left unchecked, because the
																					// permission was neither EDITOR nor READER,
																					// therefore saves as READER.
																					_currentRelation.UserPermission = _permissionRadio
																						.getCheckedRadioButtonId() == R.id.act_18_permission_editor ? Constants.Permission.EDITOR
																						: Constants.Permission.READER;

																					new AsyncChangeRelation().startAsync();
																				}
																			};

	@Override
	protected void setRelationForDialog(String selectedRelation)
	{
		// Only the label on screen changes here; the relation object is updated when the user
		// saves.
		_relationText.setText(selectedRelation);
	}

	private class AsyncChangeRelation extends BaseAsyncTask
	{
		@Override
		protected NetworkHelper.ReceiveData doInBackground(Void... params)
		{
			return _currentRelation.ChangeRelation();
		}

		@Override
		protected void onSuccess(NetworkHelper.ReceiveData receive)
		{
			MiscHelper.showNews("修改关系成功");

			// Uses the "relation" key that GoThere used, so the caller can read the edited
			// relation in onActivityResult under RESULT_EDIT_USER.
			setResultAndReturnBack(new Intent().putExtra("relation", _currentRelation));
		}
	}
}

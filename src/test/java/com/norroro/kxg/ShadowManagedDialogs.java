/*
 * Robolectric shadow for Activity.showDialog that follows the platform's managed-dialog order. The
 * first show of an id calls onCreateDialog and then the dialog's own onCreate and caches the
 * dialog; every show, the first included, then calls onPrepareDialog before show(). The cache and
 * last-shown id are ShadowActivity's private fields, reached by reflection, so ShadowActivity's
 * other dialog methods still see dialogs shown here.
 */
package com.norroro.kxg;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Managed dialogs as the platform runs them: created once (onCreateDialog, then the dialog's own onCreate),
 * prepared before every showing (onPrepareDialog), then shown. Robolectric's ShadowActivity prepares only
 * once, before the dialog's onCreate, so a list dialog whose items the screen swaps in onPrepareDialog would
 * show its placeholder items.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// This is the shadow's private cache of created dialogs, shared with ShadowActivity's
		// other dialog methods.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		// The last-shown id is recorded on ShadowActivity's field so its lookups report this
		// dialog.
		ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", Integer.valueOf(id));
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Bundle.class, args));
			// If onCreateDialog returns null, false is returned and nothing is cached, so a later
			// call tries to create the dialog again.
			if (dialog == null)
				return false;
			// The dialog's onCreate runs here, once, before the first prepare, which is what lets
			// onPrepareDialog replace list items the dialog has already built.
			ReflectionHelpers.callInstanceMethod(dialog, "dispatchOnCreate", ClassParameter.from(Bundle.class, null));
			dialogs.put(id, dialog);
		}
		// Preparing on every show, the first included, is what gives a reshown dialog its current
		// items.
		ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}
}

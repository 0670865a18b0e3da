package com.zenberix.utils;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

public class Email {

	/**
	 * Builds a chooser for the given send intent that offers only the apps that handle e-mail
	 * (those answering a mailto: link).
	 */
	public static Intent createEmailOnlyChooserIntent(Intent source, CharSequence chooserTitle, Context context) {
		List<Intent> intents = new ArrayList<Intent>();
		Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		for (ResolveInfo info : context.getPackageManager().queryIntentActivities(mailto, 0)) {
			Intent intent = new Intent(source);
			intent.setPackage(info.activityInfo.packageName);
			intents.add(intent);
		}
		if (intents.isEmpty()) {
			return Intent.createChooser(source, chooserTitle);
		}
		Intent chooser = Intent.createChooser(intents.remove(intents.size() - 1), chooserTitle);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));
		return chooser;
	}
}

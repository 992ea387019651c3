package net.dallania.gadget.manager;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading bar of PhoneUIManager. The id is the string resource of the message it shows (0 =
 * none), so the bar can be told apart when it is reused for another message.
 */
public class BHNProgressDialog extends ProgressDialog {

	private int id;

	public BHNProgressDialog(Context context) {
		super(context);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}

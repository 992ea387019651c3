package net.dallania.gadget.bhncontroller.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One recipient of the text composer: name, number type (1 home, 2 mobile, 3 other, 4 office,
 * 5 typed by hand) and number.
 */
public class SMSToNumber implements Parcelable {

	private String name;
	private int type;
	private String phoneNumber;
	/**
	 * Highlight state of the recipient's chip, kept across a rotation.
	 */
	private boolean selected;

	public SMSToNumber(String name, int type, String phoneNumber) {
		this.name = name;
		this.type = type;
		this.phoneNumber = phoneNumber;
	}

	public SMSToNumber(Parcel in) {
		name = in.readString();
		type = in.readInt();
		phoneNumber = in.readString();
		selected = in.readInt() == 1;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * @return the chip label: the name, or the number when there is no name
	 */
	public String getDisplayName() {
		return name != null && name.length() > 0 ? name : phoneNumber;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * "name (number)", or the number alone when there is no name; always contains the number.
	 */
	@Override
	public String toString() {
		return name != null && name.length() > 0 ? name + " (" + phoneNumber + ")" : phoneNumber;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeString(phoneNumber);
		dest.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<SMSToNumber> CREATOR = new Parcelable.Creator<SMSToNumber>() {
		@Override
		public SMSToNumber createFromParcel(Parcel in) {
			return new SMSToNumber(in);
		}

		@Override
		public SMSToNumber[] newArray(int size) {
			return new SMSToNumber[size];
		}
	};
}

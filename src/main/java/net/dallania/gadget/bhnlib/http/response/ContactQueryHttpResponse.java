package net.dallania.gadget.bhnlib.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

/**
 * This class is related to http contact_query.
 * 
 */
public class ContactQueryHttpResponse extends AbstractHttpResponse {

    private static final String TAG = "ContactQueryHttpResponse";
    /**
     * Replaced on every successful parse. If parsing throws before the assignment below, it keeps
     * its previous value, which is null on a fresh instance.
     */
    private ContactQueryResponse contactQueryResponse;

    /**
     * Returns the contactQueryResponse attribute.
     * 
     * @return contactQueryResponse attribute
     */
    public ContactQueryResponse getContactQueryResponse() {
        return contactQueryResponse;
    }

    /**
     * Constructor
     * 
     * @param httpRequest indicates http request object.
     * @param httpResponse indicates http response object.
     */
    public ContactQueryHttpResponse(AbstractHttpRequest httpRequest, HttpResponse httpResponse) {
        super(httpRequest, httpResponse);
    }

    @Override
    protected CommonResponse processJson() {
        // TODO ContactQueryHttpResponse JSON
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        try {
            VTDGen vg = new VTDGen();
            vg.setDoc(responseData);
            // true turns on namespace awareness in VTDGen.
            vg.parse(true);
            VTDNav vn = vg.getNav();
            AutoPilot ap = new AutoPilot();
            ap.bind(vn);
            vn.toElement(VTDNav.ROOT);

            ap.selectXPath("/contact_query");
            // Built before matching, so a document without a contact_query root still yields a
            // response, with default code and no list.
            ContactQueryResponse response = new ContactQueryResponse();
            if (ap.evalXPath() != -1) {

                // FC by name finds errorcode wherever it sits among the children. Non-numeric text
                // throws and is caught below.
                if (vn.toElement(VTDNav.FC, "errorcode")) {
                    response.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
                }

                // Takes the next sibling whatever its name, so the description is the element
                // right after errorcode.
                vn.toElement(VTDNav.NS);
                response.setErrorDesc(vn.toString(vn.getText()));
            }

            // if the query return success(errorcode=0)
            ap.selectXPath("/contact_query/contact");
            // Contacts are parsed only for code 0, and on any other code detailList stays null.
            // Success with no contact elements gives an empty list.
            if (response.errorcode == 0) {
                ArrayList<ContactDetail> detailList = new ArrayList<ContactDetail>();
                // The path was reselected just above, so evaluation starts over at the first
                // contact.
                while (ap.evalXPath() != -1) {

                    ContactDetail contact = new ContactDetail();
                    // Moves the cursor down into the contact's children. The parent move below
                    // brings it back so the next evalXPath continues from this contact.
                    fillContactListInfo(contact, vn);
                    detailList.add(contact);

                    // to parent
                    vn.toElement(VTDNav.P);
                }

                // The list is handed over as is, not copied.
                response.setDetailList(detailList);
            }

            // Assigned before the state is set, so getContactQueryResponse and the state agree.
            this.contactQueryResponse = response;

            // set the response state - for future processing on other thread.
            setHttpResponseState(LibUtils.isSuccessResponse(response.getErrorcode()));

        } catch (Exception e) {
            BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
        }

        // Null only when an exception came before the assignment above on a fresh instance.
        return contactQueryResponse;
    }

    /**
     * Fields are looked up in this fixed order, each search going forward from the last element
     * found. An element placed before an earlier-matched one is not read, and absent elements
     * leave the field at its default. Any exception is logged here, and the caller still adds the
     * partly filled contact.
     */
    private void fillContactListInfo(ContactDetail detail, VTDNav vn) {
        try {
            if (vn.toElement(VTDNav.FC, "contact_id")) {
                detail.setContact_id(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "filter")) {
                detail.setFilter(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "nickname")) {
                detail.setNickname(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "fname")) {
                detail.setFname(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "lname")) {
                detail.setLname(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "audio")) {
                detail.setAudio(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "audio_name")) {
                detail.setAudio_name(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "image")) {
                detail.setImage(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "contact_info_home")) {
                detail.setContact_info_home(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "contact_info_office")) {
                detail.setContact_info_office(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "contact_info_mobile")) {
                detail.setContact_info_mobile(vn.toString(vn.getText()));
            }

            if (vn.toElement(VTDNav.NS, "contact_info_other")) {
                detail.setContact_info_other(vn.toString(vn.getText()));
            }

            // Only the trimmed text "1" gives true; "true", "yes" or "01" give false. An absent
            // element leaves the flag false.
            if (vn.toElement(VTDNav.NS, "sms_notify")) {

                String s = vn.toString(vn.getText());
                if (s != null) {
                    s = s.trim();
                    detail.setSms_notify(s.equals("1"));
                }
            }
        } catch (Exception e) {
            BHNLog.d(TAG, "fillContactListInfo() -> caught exception: " + e.getMessage());
        }
    }

    /**
     * result of model @ContactQueryHttpResponse
     * 
     */
    public static class ContactQueryResponse extends CommonResponse {
        private ArrayList<ContactDetail> detailList;

        /**
         * Returns the detailList attribute.
         * 
         * @return detailList attribute
         */
        public ArrayList<ContactDetail> getDetailList() {
            return detailList;
        }

        /**
         * Sets the value of detailList attribute.
         * 
         * @param argDetailList the value for detailList attribute
         */
        public void setDetailList(ArrayList<ContactDetail> argDetailList) {
            this.detailList = argDetailList;
        }
    }

    /**
     * The contact detail information
     */
    public static class ContactDetail implements Parcelable, Cloneable {
        /**
         * Not read from XML; set by callers and carried through the parcel.
         */
        private boolean isSelectable;

        private String contact_id;
        private String filter;
        private String nickname;
        private String fname;
        private String lname;
        private String audio;
        private String audio_name;
        private String image;
        private String contact_info_home;
        private String contact_info_office;
        private String contact_info_mobile;
        private String contact_info_other;
        private boolean sms_notify;

        /**
         * Returns the isSelectable attribute.
         * 
         * @return isSelectable attribute
         */
        public boolean isSelectable() {
            return isSelectable;
        }

        /**
         * Constructor
         * 
         * @param in - indicate the Parcel object
         */
        public ContactDetail(Parcel in) {
            // Fields are filled through the setters, so names read from a parcel are trimmed
            // again.
            readParcel(in);
        }

        /**
         * Constructor
         */
        public ContactDetail() {

        }

        /**
         * Sets the value of isSelectable attribute.
         * 
         * @param argSelectable the value for isSelectable attribute
         */
        public void setSelectable(boolean argSelectable) {
            this.isSelectable = argSelectable;
        }

        /**
         * Returns the contact_id attribute.
         * 
         * @return contact_id attribute
         */
        public String getContact_id() {
            return contact_id;
        }

        /**
         * Sets the value of contact_id attribute.
         * 
         * @param argContact_id the value for contact_id attribute
         */
        public void setContact_id(String argContact_id) {
            this.contact_id = argContact_id;
        }

        /**
         * Returns the filter attribute.
         * 
         * @return filter attribute
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of filter attribute.
         * 
         * @param argFilter the value for filter attribute
         */
        public void setFilter(String argFilter) {
            this.filter = argFilter;
        }

        /**
         * Returns the nickname attribute.
         * 
         * @return nickname attribute
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * Sets the value of nickname attribute.
         * 
         * @param argNickname the value for nickname attribute
         */
        public void setNickname(String argNickname) {
            // Null passes through; otherwise surrounding whitespace is dropped. fname and lname
            // follow the same rule, while the other fields are stored as given.
            this.nickname = argNickname == null ? argNickname : argNickname.trim();
        }

        /**
         * Returns the fname attribute.
         * 
         * @return fname attribute
         */
        public String getFname() {
            return fname;
        }

        /**
         * Sets the value of fname attribute.
         * 
         * @param argFname the value for fname attribute
         */
        public void setFname(String argFname) {

            this.fname = argFname == null ? argFname : argFname.trim();
        }

        /**
         * Returns the lname attribute.
         * 
         * @return lname attribute
         */
        public String getLname() {
            return lname;
        }

        /**
         * Sets the value of lname attribute.
         * 
         * @param argLname the value for lname attribute
         */
        public void setLname(String argLname) {
            this.lname = argLname == null ? argLname : argLname.trim();
        }

        /**
         * Returns the audio attribute.
         * 
         * @return audio attribute
         */
        public String getAudio() {
            return audio;
        }

        /**
         * Sets the value of audio attribute.
         * 
         * @param argAudio the value for audio attribute
         */
        public void setAudio(String argAudio) {
            this.audio = argAudio;
        }

        /**
         * Returns the audio_name attribute.
         * 
         * @return audio_name attribute
         */
        public String getAudio_name() {
            return audio_name;
        }

        /**
         * Sets the value of audio_name attribute.
         * 
         * @param argAudio_name the value for audio_name attribute
         */
        public void setAudio_name(String argAudio_name) {
            this.audio_name = argAudio_name;
        }

        /**
         * Returns the image attribute.
         * 
         * @return image attribute
         */
        public String getImage() {
            return image;
        }

        /**
         * Sets the value of image attribute.
         * 
         * @param argImage the value for image attribute
         */
        public void setImage(String argImage) {
            this.image = argImage;
        }

        /**
         * Returns the contact_info_home attribute.
         * 
         * @return contact_info_home attribute
         */
        public String getContact_info_home() {
            return contact_info_home;
        }

        /**
         * Sets the value of contact_info_home attribute.
         * 
         * @param argContact_info_home the value for contact_info_home attribute
         */
        public void setContact_info_home(String argContact_info_home) {
            this.contact_info_home = argContact_info_home;
        }

        /**
         * Returns the contact_info_office attribute.
         * 
         * @return contact_info_office attribute
         */
        public String getContact_info_office() {
            return contact_info_office;
        }

        /**
         * Sets the value of contact_info_office attribute.
         * 
         * @param argContact_info_office the value for contact_info_office
         *            attribute
         */
        public void setContact_info_office(String argContact_info_office) {
            this.contact_info_office = argContact_info_office;
        }

        /**
         * Returns the contact_info_mobile attribute.
         * 
         * @return contact_info_mobile attribute
         */
        public String getContact_info_mobile() {
            return contact_info_mobile;
        }

        /**
         * Sets the value of contact_info_mobile attribute.
         * 
         * @param argContact_info_mobile the value for contact_info_mobile
         *            attribute
         */
        public void setContact_info_mobile(String argContact_info_mobile) {
            this.contact_info_mobile = argContact_info_mobile;
        }

        /**
         * Returns the contact_info_other attribute.
         * 
         * @return contact_info_other attribute
         */
        public String getContact_info_other() {
            return contact_info_other;
        }

        /**
         * Sets the value of contact_info_other attribute.
         * 
         * @param argContact_info_other the value for contact_info_other
         *            attribute
         */
        public void setContact_info_other(String argContact_info_other) {
            this.contact_info_other = argContact_info_other;
        }

        /**
         * Returns the sms_notify attribute.
         * 
         * @return sms_notify attribute
         */
        public boolean isSms_notify() {
            return sms_notify;
        }

        /**
         * Sets the value of sms_notify attribute.
         * 
         * @param argSms_notify the value for sms_notify attribute
         */
        public void setSms_notify(boolean argSms_notify) {
            this.sms_notify = argSms_notify;
        }

        /**
         * Besides the id rule below, both ids must be non-null. A detail with a null id equals no
         * detail, not even itself.
         */
        @Override
        public boolean equals(Object o) {
            // contacts are equal when their ids match, ignoring case
            ContactDetail temp = (ContactDetail) o;
            return temp.contact_id != null && contact_id != null
                            && temp.contact_id.equalsIgnoreCase(this.contact_id);
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Object.clone copies each field. All fields are strings or booleans, so the copy
            // shares no mutable state with the original.
            try {
                @SuppressWarnings("UnnecessaryLocalVariable")
                ContactDetail returnCloneDetail = (ContactDetail) super.clone();

                return returnCloneDetail;
            } catch (Exception err) {
                // Returns null instead of throwing if the copy fails.
                return null;
            }
        }

        @Override
        public String toString() {
            // For example, fname "Ann" and lname "Lee" give "Ann Lee", and only lname "Lee" gives
            // "Lee". fname "Ann" with no lname but nickname "Bo" gives "Bo". Last comes fname as
            // stored, even when empty, else Object's default text.
            if (fname != null && fname.length() > 0 && lname != null && lname.length() > 0) {

                return fname + " " + lname;

            } else if (lname != null && lname.length() > 0) {
                return lname;

            } else if (nickname != null && nickname.length() > 0) {
                return nickname;

            } else {
                return fname != null ? fname : super.toString();
            }
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no special content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel argDest, int argFlags) {
            argDest.writeString(contact_id);
            argDest.writeString(filter);
            argDest.writeString(nickname);
            argDest.writeString(fname);
            argDest.writeString(lname);
            argDest.writeString(audio);
            argDest.writeString(audio_name);
            argDest.writeString(image);
            argDest.writeString(contact_info_home);
            argDest.writeString(contact_info_office);
            argDest.writeString(contact_info_mobile);
            argDest.writeString(contact_info_other);

            // Both booleans go in one array: index 0 is sms_notify, index 1 is isSelectable.
            argDest.writeBooleanArray(new boolean[] {sms_notify, isSelectable });
        }

        private void readParcel(Parcel parcel) {
            // A null parcel leaves every field at its default.
            if (parcel != null) {
                ContactDetail detail = this;
                detail.setContact_id(parcel.readString());
                detail.setFilter(parcel.readString());
                detail.setNickname(parcel.readString());
                detail.setFname(parcel.readString());
                detail.setLname(parcel.readString());
                detail.setAudio(parcel.readString());
                detail.setAudio_name(parcel.readString());
                detail.setImage(parcel.readString());
                detail.setContact_info_home(parcel.readString());
                detail.setContact_info_office(parcel.readString());
                detail.setContact_info_mobile(parcel.readString());
                detail.setContact_info_other(parcel.readString());

                // The length must match the two-element array written in writeToParcel.
                boolean[] data = new boolean[2];
                parcel.readBooleanArray(data);

                detail.setSms_notify(data[0]);
                detail.setSelectable(data[1]);
            }
        }

        /**
         * Creates ContactDetail instances from a Parcel.
         */
        public static final Parcelable.Creator<ContactDetail> CREATOR =
                        new Parcelable.Creator<ContactDetail>() {
                            @Override
                            public ContactDetail createFromParcel(Parcel in) {
                                // Reads the fields in the order writeToParcel wrote them.
                                return new ContactDetail(in);
                            }

                            @Override
                            public ContactDetail[] newArray(int size) {
                                return new ContactDetail[size];
                            }
                        };
    }

}

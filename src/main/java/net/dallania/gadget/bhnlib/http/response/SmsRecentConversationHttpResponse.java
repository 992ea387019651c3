/*
 * Parses an XML recent-conversations reply into a SmsRecConvResponse that holds one
 * SmsRecentConversation for each active sms element. processXml first reads the error code and
 * description from the root element. Only when the code is 0 does it pass each sms child to
 * parseSmsData and keep the items marked active. parseSmsData reads the child elements in a fixed
 * forward order and splits the from text into nickname, first name and last name. The result is
 * stored in the SmsRecConvResponse field, which the getter returns once processXml has run, and
 * the response state is set from the error code.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class SmsRecentConversationHttpResponse extends AbstractHttpResponse{

	
	/**
	 * Set by processXml; it stays null until then, and also when parsing fails before the response
	 * object is built.
	 */
	public SmsRecentConvResponse SmsRecConvResponse;

	public SmsRecentConversationHttpResponse(AbstractHttpRequest request,HttpResponse response){
		super(request, response);
	}

	/**
	 * @return the smsRecConvResponse
	 */
	public SmsRecentConvResponse getSmsRecConvResponse() {
		return SmsRecConvResponse;
	}

	@Override
	CommonResponse processJson() {
		return null;
	}
	
	
	@Override
	CommonResponse processXml() {
		BHNLog.d("SmsRecentConversationHttpResponse","processXml() -> starting");
		try {
			VTDGen vg = new VTDGen();
			// The bytes become a String in the platform default charset and are turned back into
			// bytes before parsing.
			String ss = new String(responseData);
			vg.setDoc(ss.getBytes());
			// Parses with namespace awareness on; a malformed document throws here, before
			// SmsRecConvResponse is rebuilt, and control goes to the catch block.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			AutoPilot ap = new AutoPilot();
			ap.bind(vn);
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/sms_recent_conversation");
			SmsRecConvResponse = new SmsRecentConvResponse();
			if (ap.evalXPath() != -1) {
				// The errordesc lookup below starts from wherever this step leaves the cursor, so
				// errordesc is found only after errorcode. A non-numeric errorcode makes parseInt
				// throw, which skips both the list and the response state.
				if(vn.toElement(VTDNav.FIRST_CHILD, "errorcode")){
					SmsRecConvResponse.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				} 
				if(vn.toElement(VTDNav.NEXT_SIBLING, "errordesc")){
					SmsRecConvResponse.setErrorDesc(vn.toString(vn.getText()));
				}
			}
			ap.selectXPath("/sms_recent_conversation/sms");
			ArrayList<SmsRecentConversation> recentSmsList = new ArrayList<SmsRecentConversation>();
			// Items are read only when the code is 0; any other code leaves the list empty, though
			// the list is still set below.
			if(SmsRecConvResponse.errorcode == 0){
				while (ap.evalXPath() != -1) {
					SmsRecentConversation newNode = parseSmsData(vn);
					if(newNode.isActive()){
						recentSmsList.add(newNode); 
					}
					// When parseSmsData has moved into a child, this brings the cursor back to the
					// sms element before the next evalXPath.
					vn.toElement(VTDNav.PARENT);
				}
			}
			SmsRecConvResponse.setSmsRecentList(recentSmsList);
			// The state comes from LibUtils.isSuccessResponse on the parsed code; an exception
			// thrown earlier skips this line and leaves the state unset.
			setHttpResponseState(LibUtils.isSuccessResponse(SmsRecConvResponse.getErrorcode()));
		} catch (Exception e) {
			// Exceptions are only logged; the caller gets whatever SmsRecConvResponse holds, which
			// may have no list or be null.
			BHNLog.d("SmsRecentConversationHttpResponse","processXml() -> caught exception: "+e.getMessage());
		}
		BHNLog.d("SmsRecentConversationHttpResponse","processXml() -> returning SmsRecConvResponse");
		return SmsRecConvResponse;
	}

	/**
	 * Reads the sms element under the cursor into a SmsRecentConversation. Each NEXT_SIBLING
	 * lookup searches forward from the previous match, so the children must come in the order read
	 * here. A missing child leaves the cursor where it was, and later lookups continue from there.
	 * The cursor ends on the last matched child, if any.
	 */
	private SmsRecentConversation parseSmsData(VTDNav vn)throws Exception {
		SmsRecentConversation recentSmsConv = new SmsRecentConversation();
		recentSmsConv.setId(vn.toString(vn.getAttrVal("id")));
		if(vn.toElement(VTDNav.FIRST_CHILD, "subscriber")){
			recentSmsConv.setSubscriberNo(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "remote_number")){
			recentSmsConv.setRemoteNo(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "datetime")){
			recentSmsConv.setDateTime(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "date")){
			recentSmsConv.setDate(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "time")){
			recentSmsConv.setTime(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "type")){
			recentSmsConv.setType(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "status")){
			recentSmsConv.setStatus(vn.toString(vn.getText()));
		}
		// Only the text Y, in either case, marks the item active. An item with any other text, or
		// with no active element, keeps the default false and is dropped by processXml.
		if(vn.toElement(VTDNav.NEXT_SIBLING, "active")){
			String temp = vn.toString(vn.getText());
			if(temp != null && temp.equalsIgnoreCase("Y")){
				recentSmsConv.setActive(true);
			}else{
				recentSmsConv.setActive(false);
			}
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "message")){
			recentSmsConv.setMessage(vn.toString(vn.getText()));

		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "sms_id")){
			recentSmsConv.setSms_id(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "from")){
			// getText gives -1 when the element has no text; from then becomes null and no name
			// fields are set.
			int fromText = vn.getText();
			String from = fromText != -1 ? vn.toString(fromText) : null;
			recentSmsConv.setFrom(from);
			
			// Example: ^Bobby^^Smith^Robert splits at ^^ into ^Bobby and Smith^Robert, giving
			// nickname Bobby, last name Smith and first name Robert; plus signs in the name part
			// become spaces. For ^Bobby^^, split drops the trailing empty part, so only the
			// nickname Bobby is set.
			if(from != null && from.contains("^^"))
			{
		
				//format is ^nickname^^name
					//delimited by ^^
					//part before ^^: nick name
					//part after ^^: name, split further at ^ into last and first name
					String[]splitString = from.trim().split("\\^\\^");
					
					if (splitString.length > 1)
					{
						recentSmsConv.setNickName(splitString[0].replace("^", ""));
						
						from=splitString[1].replace("+", " ");
						
						if(from.contains("^")){
							String[]splitName = from.split("\\^");
							if(  splitName != null  && splitName.length > 1){
								recentSmsConv.setFirstName(splitName[1].replace("+", " "));
								recentSmsConv.setLastName(splitName[0].replace("+", " "));
							} else {
								recentSmsConv.setFirstName(from.replace("^", ""));
							}
						} else{
							recentSmsConv.setFirstName(from.replace("^", ""));
						}
					}
					else
					{
						recentSmsConv.setNickName(from.replace("^", ""));
					}

				
			}
			else if(from != null && from.contains("^")){
				String[]splitName = from.split("\\^");
				if(  splitName != null  && splitName.length > 1){
					recentSmsConv.setFirstName(splitName[1].replace("+", " "));
					recentSmsConv.setLastName(splitName[0].replace("+", " "));
				} else {
					recentSmsConv.setFirstName(from.replace("^", ""));
				}
			} else if(from != null){
				recentSmsConv.setFirstName(from.replace("^", ""));
			}
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "ph_type")){
			recentSmsConv.setPhType(vn.toString(vn.getText()));
		}
		// A contact_nickname element overwrites any nickname taken from the from text.
		if(vn.toElement(VTDNav.NEXT_SIBLING, "contact_nickname")){
			recentSmsConv.setNickName(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "contact_image")){
			recentSmsConv.setContactImagerUrl(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "contact_audio")){
			recentSmsConv.setContactAudio(vn.toString(vn.getText()));
		}
		if(vn.toElement(VTDNav.NEXT_SIBLING, "number_unread_message")){
			String count = vn.toString(vn.getText());
			// Null or empty text is stored as 0, so the count is never empty when this element is
			// present.
			if(count == null ||(count != null && count.length() == 0)) {
				count = "0";
			}
			recentSmsConv.setUnreadCount(count);
		}

		if(vn.toElement(VTDNav.NEXT_SIBLING, "contact_id")){
			recentSmsConv.setContactId(vn.toString(vn.getText()));
		}

		return recentSmsConv;
	}

	/**
	 * Holds the parsed error code and description plus the active conversations. processXml sets
	 * the list whenever parsing completes, and the list is empty when the code is not 0.
	 */
	public static class SmsRecentConvResponse extends CommonResponse{
		private ArrayList<SmsRecentConversation> smsRecentList;
		/**
		 * @return the smsRecentList
		 */
		public ArrayList<SmsRecentConversation> getSmsRecentList() {
			return smsRecentList;
		}
		/**
		 * @param smsRecentList the smsRecentList to set
		 */
		public void setSmsRecentList(ArrayList<SmsRecentConversation> smsRecentList) {
			this.smsRecentList = smsRecentList;
		}
		
	}
	/**
	 * One conversation built from an sms element. The name fields come from the from text split in
	 * parseSmsData, and the nickname may instead come from contact_nickname. contactChatList holds
	 * SmsRecent items and is not filled by this parser.
	 */
	public static class SmsRecentConversation extends EditItem{
		private String id;
		private String subscriberNo;
		private String remoteNo;
		private String dateTime;
		private String date;
		private String time;
		private String type;
		private String status;
		private String message;
		private String sms_id;
		private String from;
		private String phType;
		private boolean isActive;
		private String nickName;
		private String firstName;
		private String lastName;
		private String unreadCount;
		private String contactImagerUrl;
		private String contactAudio;
		private String contactId;
		private ArrayList<SmsRecentHttpResponse.SmsRecent> contactChatList;
		
		/**
		 * @return the contactChatList
		 */
		public ArrayList<SmsRecentHttpResponse.SmsRecent> getContactChatList() {
			return contactChatList;
		}
		/**
		 * @param contactChatList the contactChatList to set
		 */
		public void setContactChatList(ArrayList<SmsRecentHttpResponse.SmsRecent> contactChatList) {
			this.contactChatList = contactChatList;
		}
		/**
		 * @return the unreadCount
		 */
		public String getUnreadCount() {
			return unreadCount;
		}
		/**
		 * @param unreadCount the unreadCount to set
		 */
		public void setUnreadCount(String unreadCount) {
			this.unreadCount = unreadCount;
		}		
		
		/**
		 * Shows the first name when one was parsed, otherwise the remote number.
		 */
		public String toString() {
			return firstName != null ? firstName : remoteNo;
		}
		
		/**
		 * @return the firstName
		 */
		public String getFirstName() {
			return firstName;
		}
		/**
		 * @param firstName the firstName to set
		 */
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
		
		/**
		 * @return the lastName
		 */
		public String getLastName() {
			return lastName;
		}
		/**
		 * @param secondName the lastName to set
		 */
		public void setLastName(String secondName) {
			this.lastName = secondName;
		}
		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}
		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}
		/**
		 * @return the subscriberNo
		 */
		public String getSubscriberNo() {
			return subscriberNo;
		}
		/**
		 * @param subscriberNo the subscriberNo to set
		 */
		public void setSubscriberNo(String subscriberNo) {
			this.subscriberNo = subscriberNo;
		}
		/**
		 * @return the remoteNo
		 */
		public String getRemoteNo() {
			return remoteNo;
		}
		/**
		 * @param remoteNo the remoteNo to set
		 */
		public void setRemoteNo(String remoteNo) {
			this.remoteNo = remoteNo;
		}
		
		
		/**
		 * @return the dateTime
		 */
		public String getDateTime() {
			return dateTime;
		}
		/**
		 * @param dateTime the dateTime to set
		 */
		public void setDateTime(String dateTime) {
			this.dateTime = dateTime;
		}
		/**
		 * @return the date
		 */
		public String getDate() {
			return date;
		}
		/**
		 * @param date the date to set
		 */
		public void setDate(String date) {
			this.date = date;
		}
		/**
		 * @return the time
		 */
		public String getTime() {
			return time;
		}
		/**
		 * @param time the time to set
		 */
		public void setTime(String time) {
			this.time = time;
		}
		/**
		 * @return the type
		 */
		public String getType() {
			return type;
		}
		/**
		 * @param type the type to set
		 */
		public void setType(String type) {
			this.type = type;
		}
		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}
		/**
		 * @param status the status to set
		 */
		public void setStatus(String status) {
			this.status = status;
		}
		
		/**
		 * @return the isActive
		 */
		public boolean isActive() {
			return isActive;
		}
		/**
		 * @param isActive the isActive to set
		 */
		public void setActive(boolean isActive) {
			this.isActive = isActive;
		}
		/**
		 * @return the message
		 */
		public String getMessage() {
			return message;
		}
		/**
		 * @param message the message to set
		 */
		public void setMessage(String message) {
			// A null message is ignored and any earlier value is kept; other text is URL-decoded
			// through LibUtils before it is stored.
			if(message!=null){
			this.message = LibUtils.getURLDecodedString(message);
			}
		}
		/**
		 * @return the sms_id
		 */
		public String getSms_id() {
			return sms_id;
		}
		/**
		 * @param sms_id the sms_id to set
		 */
		public void setSms_id(String sms_id) {
			this.sms_id = sms_id;
		}
		/**
		 * @return the from
		 */
		public String getFrom() {
			return from;
		}
		/**
		 * @param from the from to set
		 */
		public void setFrom(String from) {
			this.from = from;
		}
		/**
		 * @return the phType
		 */
		public String getPhType() {
			return phType;
		}
		/**
		 * @param phType the phType to set
		 */
		public void setPhType(String phType) {
			this.phType = phType;
		}
		/**
		 * @return the nickName
		 */
		public String getNickName() {
			return nickName;
		}
		/**
		 * @param nickName the nickName to set
		 */
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
		
		/**
		 * @return the contactImagerUrl
		 */
		public String getContactImagerUrl() {
			return contactImagerUrl;
		}
		/**
		 * @param contactImagerUrl the contactImagerUrl to set
		 */
		public void setContactImagerUrl(String contactImagerUrl) {
			this.contactImagerUrl = contactImagerUrl;
		}
		/**
		 * @return the contactAudio
		 */
		public String getContactAudio() {
			return contactAudio;
		}
		/**
		 * @param contactAudio the contactAudio to set
		 */
		public void setContactAudio(String contactAudio) {
			this.contactAudio = contactAudio;
		}
		public void setContactId(String contactId) {
			this.contactId = contactId;
		}
		public String getContactId() {
			return contactId;
		}

		
	}

}

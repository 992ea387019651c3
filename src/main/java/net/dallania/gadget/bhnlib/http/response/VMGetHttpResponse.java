/*
 * Parses a voicemail listing XML reply into a VoiceMailGet that holds an error code, error text
 * and a list of VoiceMail entries. processXml builds a VTD-XML index over responseData and reads
 * errorcode and errordesc under /voicemail. Only when the code is 0 does it walk each
 * /voicemail/vm element, handing the cursor to getVoiceMailDetail to fill one entry. The result is
 * stored in vmgetResponse for getVmgetResponse, and the success state is set from its error code.
 * VoiceMail splits the raw sender text into nickname, last and first name, and splits phone_type
 * into a category and a contact id.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class VMGetHttpResponse extends AbstractHttpResponse {
	
	private static final String TAG = "VMGetHttpResponse"; 
	/**
	 * Null until processXml finishes without an exception; a failed parse keeps the previous
	 * value.
	 */
	private VoiceMailGet vmgetResponse;
	
	public VoiceMailGet getVmgetResponse() {
		return vmgetResponse;
	}

	public VMGetHttpResponse(AbstractHttpRequest req, HttpResponse res) {
		super(req, res);
	}

	@Override
	protected CommonResponse processJson() {
		
		return null;
	}
	@Override
	protected CommonResponse processXml() {
		AutoPilot ap;
		VoiceMailGet response = null;
		
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			// parse(true) enables namespace awareness; any parse, navigation or XPath error jumps
			// to the catch below and leaves vmgetResponse unchanged.
			vg.parse(true);
			VTDNav vn = vg.getNav();
			ap = new AutoPilot();
			ap.bind(vn);			
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/voicemail");
		
			
			response = new VoiceMailGet();
			
			if (ap.evalXPath() != -1) {
				// FC moves to the first child named errorcode, and NS then searches that node's
				// following siblings, so errordesc is found only if it comes after errorcode. A
				// non-numeric code throws NumberFormatException, which the catch below handles.
				if (vn.toElement(VTDNav.FC, "errorcode"))
					response.setErrorcode(Integer.parseInt(vn.toString(vn.getText())));
				
				if (vn.toElement(VTDNav.NS, "errordesc"))
					response.setErrorDesc(vn.toString(vn.getText()));
			}
			
			// The path is selected before the error check but evaluated only when the code is 0;
			// otherwise vmlist stays null.
			ap.selectXPath("/voicemail/vm");
			
			if(response.errorcode == 0){
				
			ArrayList<VoiceMail> list = new ArrayList<VMGetHttpResponse.VoiceMail>();
				while ( ap.evalXPath() != -1){
					
					VoiceMail aVoicemail = getVoiceMailDetail(vn);
					list.add(aVoicemail);
					// getVoiceMailDetail leaves the cursor on a child of vm, so moving back to
					// PARENT restores the vm element and lets the next evalXPath advance to the
					// following vm.
					vn.toElement(VTDNav.PARENT);
				}
				response.setVmlist(list);
			}
			
			vmgetResponse = response;
			setHttpResponseState(LibUtils.isSuccessResponse(vmgetResponse
					.getErrorcode()));
		} catch (Exception e) {
			BHNLog.d(TAG, "processXml() -> caught exception: "
					+ e.getMessage());
		}
		
		return vmgetResponse;
	}
	/**
	 * Reads one vm element, with the cursor on it, into a new VoiceMail. The first field uses FC
	 * and the rest use NS, so children are matched in the order coded here: a missing element is
	 * skipped without moving the cursor, but one placed before an already-read sibling is not
	 * found. Returns with the cursor on the last matched child, or on vm if none matched.
	 */
	public VoiceMail getVoiceMailDetail(VTDNav vn) throws NavException {
		 
		VoiceMail aVoiceMail = new VoiceMail();
			
			String from;
			String[] splitString;
			
			if(vn.toElement(VTDNav.FC, "vmid")){
				aVoiceMail.setVmid(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "from")){
				
				from = vn.toString(vn.getText());		

				// from keeps the raw text with '+' turned into spaces, while the name parts below
				// are split from the unconverted text.
				aVoiceMail.setFrom(from.replace("+", " "));
				
				// "from" may be "nickname^^last^first", "last^first" or a plain name
				if(from.contains("^^")){
				// For "Bob^^Smith^John" this gives ["Bob", "Smith^John"], so the nickname is Bob
				// and the remainder then splits into last name Smith and first name John.
				splitString = from.trim().split("\\^\\^");
				
				
				// For "Bob^^" the split drops the trailing empty piece, leaving length 1, so the
				// whole text without carets, "Bob", becomes the nickname.
				if(splitString.length>1){
					
					aVoiceMail.setNickName(splitString[0].replace("^", ""));
					String[] splitName;
					from=splitString[1].replace("+", " ");
					// If the part after ^^ has no caret, it is taken whole as the first name and
					// the last name stays null.
					if(from.contains("^")){
					splitName = from.split("\\^" );
					if(splitName != null && splitName.length >1){
						aVoiceMail.setFirstName(splitName[1].replace("+", " "));
						aVoiceMail.setLastName(splitName[0].replace("+", " "));
						
					}else{
						aVoiceMail.setFirstName(from.replace("^", ""));
					}
				}else{
					aVoiceMail.setFirstName(from.replace("^", ""));
				}
				}else{
					aVoiceMail.setNickName(from.replace("^", ""));
				}
					
				}else{
					// Without ^^, "Smith^John" gives last name Smith and first name John; extra
					// caret pieces are ignored, and "Alice" with no caret becomes the first name.
					if(from.contains("^")){
					splitString =from.split("\\^" );
					
					if(splitString != null && splitString.length >1){
						aVoiceMail.setFirstName(splitString[1].replace("+", " "));
						aVoiceMail.setLastName(splitString[0].replace("+", " "));
						}else{
							aVoiceMail.setFirstName(from.replace("^", ""));
					
						}
					}else{
						aVoiceMail.setFirstName(from.replace("^", ""));
				}
					
					
				}

				
				
				}
			
			if(vn.toElement(VTDNav.NS, "datetime")){
				aVoiceMail.setDatetime(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "date")){
				aVoiceMail.setDate(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "time")){
				aVoiceMail.setTime(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "phone")){
				aVoiceMail.setPhone(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "phone_type")){
				aVoiceMail.setPhone_type(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "duration")){
				aVoiceMail.setDuration(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "contact_image")){
				aVoiceMail.setContact_image(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "contact_id")){
				aVoiceMail.setContact_id(vn.toString(vn.getText()));
			}
			
			if(vn.toElement(VTDNav.NS, "vm_audio_url")){
				aVoiceMail.setVm_audio_url(vn.toString(vn.getText()));
			}
		
		return aVoiceMail;
	}

	/**
	 * Adds the voicemail list to the shared error fields; vmlist stays null when the reply has a
	 * nonzero code or parsing stopped before the list was built.
	 */
	public static class VoiceMailGet extends CommonResponse {
		private ArrayList<VoiceMail> vmlist;

		public ArrayList<VoiceMail> getVmlist() {
			return vmlist;
		}

		public void setVmlist(ArrayList<VoiceMail> vmlist) {
			this.vmlist = vmlist;
		}

		@Override
		public int getErrorcode() {
			return errorcode;
		}
		
		public void setErrorcode(int errorcode) {
			this.errorcode = errorcode;
		}

		@Override
		public String getErrordesc() {
			return errorDesc;
		}
		
		public void setErrordesc(String errordesc) {
			this.errorDesc = errordesc;
		}


	}
	
	public static class VoiceMail{
		
		private String vmid;
		private String from;
		private String firstName;
		private String lastName;
		private String nickName;
		private String datetime;
		private String date;
		private String time;
		private String phone;
		private String duration;
		private String contact_image;
		private String contact_id;
		private String vm_audio_url;
		private String phone_type;
		/**
		 * phoneCategory and contactId have no setters and are filled only by setPhone_type;
		 * contactId is separate from contact_id, which comes from its own element.
		 */
		private String phoneCategory;
		private String contactId;

		public String getFirstName() {
			return firstName;
		}
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
		public String getLastName() {
			return lastName;
		}
	
		public String getNickName() {
			return nickName;
		}
		public void setNickName(String nickName) {
			this.nickName = nickName;
		}
		public void setLastName(String lastName) {
			this.lastName = lastName;
		}
		public String getVmid() {
			return vmid;
		}
		public void setVmid(String vmid) {
			this.vmid = vmid;
		}
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getDatetime() {
			return datetime;
		}
		public void setDatetime(String datetime) {
			this.datetime = datetime;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public String getPhone() {
			return phone;
		}
		public void setPhone(String phone) {
			this.phone = phone;
		}
		public String getPhone_type() {
			return phone_type;
		}
		// phone_type is "category^^^contactId"
		public void setPhone_type(String phone_type) {
			this.phone_type = phone_type;
			// For "mobile^^^42" this sets category mobile and contactId 42; text without "^^^"
			// leaves both unchanged. phone_type must not be null, since split is called on it.
			String[] temp=phone_type.split("\\^\\^\\^");
			if(temp!=null&&temp.length>=2){
				phoneCategory=temp[0];
				contactId=temp[1];
			}
		}
		public String getDuration() {
			return duration;
		}
		public void setDuration(String duration) {
			this.duration = duration;
		}
		public String getContact_image() {
			return contact_image;
		}
		public void setContact_image(String contact_image) {
			this.contact_image = contact_image;
		}
		public String getContact_id() {
			return contact_id;
		}
		public void setContact_id(String contact_id) {
			this.contact_id = contact_id;
		}
		public String getVm_audio_url() {
			return vm_audio_url;
		}
		public void setVm_audio_url(String vm_audio_url) {
			this.vm_audio_url = vm_audio_url;
		}
		public String getPhoneCategory() {
			return phoneCategory;
		}
		public String getContactId() {
			return contactId;
		}
	}
}

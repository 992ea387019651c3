/*
 * Builds the GET request for yellowbook.php lookups with request id 17. The YellowBookData passed
 * to setData carries the query type and the search fields. getRequestUri always sends the type's
 * name, then adds only that type's fields: search text, search type and location for business;
 * first name, last name and location for person; and the phone number for reverse and
 * reverse_person.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.net.Uri;
import android.os.Handler;

import org.apache.http.client.methods.HttpGet;

public class YellowBookHttpRequest extends AbstractHttpRequest {
	
	private YellowBookData data;
	
	
	public YellowBookHttpRequest(){
		super();
		init();
	}
	public YellowBookHttpRequest(Handler responseHandler){
		super(responseHandler);
		init();
	}
	@Override
	public void init() {
		setRequestId(17);
		super.init();
		requestMethod = new HttpGet();
	}
	
	public void setData(YellowBookData data){
		this.data = data;
	}
	public YellowBookData getData(){
		return this.data;
	}

	public String getRequestUri(){
		StringBuilder buf = new StringBuilder();
		buf.append("yellowbook.php?");
		buf.append("&subscriber="+subscriber);
		buf.append("&session_id="+session_id);
		// name() sends the constant's exact spelling, so renaming a QUERYTYPE constant changes the
		// value sent. Both data and its type must be set first, since both are dereferenced here.
		buf.append("&query_type="+data.getType().name());
		QUERYTYPE type = data.getType();
		if(type.equals(QUERYTYPE.business)){
			// Free text goes through Uri.encode, while searchType here and phoneNumber below are
			// appended as stored.
			buf.append("&search_string="+Uri.encode(data.searchString));
			buf.append("&search_type="+data.searchType);
			buf.append("&location="+Uri.encode(data.location));
		}
		if(type.equals(QUERYTYPE.person)){
			// For fname Ann, lname Lee and location Austin, this branch follows &query_type=person
			// with &fn=Ann&ln=Lee&location=Austin.
			buf.append("&fn="+Uri.encode(data.fname));
			buf.append("&ln="+Uri.encode(data.lname));
			buf.append("&location="+Uri.encode(data.location));
		}
		if(type.equals(QUERYTYPE.reverse)||type.equals(QUERYTYPE.reverse_person)){
			buf.append("&pn="+data.phoneNumber);
		}
		return buf.toString();
	}

	
	/**
	 * A plain holder for one query. The enclosing request reads its private fields directly, which
	 * Java allows for a nested class.
	 */
	public static class YellowBookData{
		private QUERYTYPE type;
		private String searchString;
		private String searchType;
		private String location;
		private String fname;
		private String lname;
		private String phoneNumber;
		public QUERYTYPE getType() {
			return type;
		}
		public void setType(QUERYTYPE type) {
			this.type = type;
		}
		public String getSearchString() {
			return searchString;
		}
		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}
		public String getSearchType() {
			return searchType;
		}
		public void setSearchType(String searchType) {
			this.searchType = searchType;
		}
		public String getLocation() {
			return location;
		}
		public void setLocation(String location) {
			this.location = location;
		}
		public String getFname() {
			return fname;
		}
		public void setFname(String fname) {
			this.fname = fname;
		}
		public String getLname() {
			return lname;
		}
		public void setLname(String lname) {
			this.lname = lname;
		}
		public String getPhoneNumber() {
			return phoneNumber;
		}
		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
	}
	public enum QUERYTYPE{
		business,
		person,
		reverse,
		reverse_person
	}

}

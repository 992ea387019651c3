/*
 * Parses a business search XML reply into a SearchResult that holds an error code, error text and
 * a list of SearchData listings. processXml indexes responseData with VTD-XML and reads errorcode
 * and errordesc under /results. Only when the code is 0 does it visit each /results/result element
 * and let fillSearchData copy its children into a new SearchData. The result is stored in
 * searchRes for getSearchResult and is also returned.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.HttpResponse;

public class YellowBookHttpResponse extends AbstractHttpResponse {
	
	private static final String TAG = "YellowBookHttpResponse";
			
	/**
	 * Replaced by a fresh SearchResult once the document parses; if VTDGen fails first, the
	 * earlier value, null at the start, is kept and returned.
	 */
	private SearchResult searchRes;
	
	public SearchResult getSearchResult() {
		return searchRes;
	}	
			
	public YellowBookHttpResponse(AbstractHttpRequest req, HttpResponse res) {
		super(req, res);
	}

	@Override
	protected CommonResponse processJson() {
		
		return null;
	}
	
	/**
	 * Expects the cursor on a result element and reads its children in the fixed order below: name
	 * by FC, the rest by NS, so a missing field is skipped without moving the cursor. A
	 * NavException stops reading, but fields set so far stay on data. The cursor ends on the last
	 * matched child.
	 */
	private void fillSearchData(SearchData data, VTDNav vn) {
		if(data != null) {
			try {
				if (vn.toElement(VTDNav.FC, "name"))
					data.setName(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "address"))
					data.setAddress(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "address2"))
					data.setAddress2(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "phoneNumber"))
					data.setPhoneNumber(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "city"))
					data.setCity(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "state"))
					data.setState(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "webURL"))
					data.setWebURL(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "zipcode"))
					data.setZipCode(vn.toString(vn.getText()));
				
				if (vn.toElement(VTDNav.NS, "listingid"))
					data.setListingId(vn.toString(vn.getText()));
			} catch (NavException ne) {
				ne.printStackTrace();
			}
		}
	}

	@Override
	protected CommonResponse processXml() {
		AutoPilot ap;
		
		try {
			VTDGen vg = new VTDGen();
			vg.setDoc(responseData);
			vg.parse(true);
			VTDNav vn = vg.getNav();
			ap = new AutoPilot();
			ap.bind(vn);			
			vn.toElement(VTDNav.ROOT);
			ap.selectXPath("/results");
			
			searchRes = new SearchResult();
			
			if (ap.evalXPath() != -1) {
				// A non-numeric errorcode throws NumberFormatException; the catch below logs it,
				// and the returned SearchResult then holds no list.
				if (vn.toElement(VTDNav.FC, "errorcode"))
					searchRes.setErrorCode(Integer.parseInt(vn.toString(vn.getText())));
				
				if (vn.toElement(VTDNav.NS, "errordesc"))
					searchRes.setErrorDesc(vn.toString(vn.getText()));
			}
			
			// A nonzero code skips the listing loop, leaving searchDataList null rather than
			// empty.
			if(searchRes.errorcode == 0) {
				ap.selectXPath("/results/result");

				ArrayList<SearchData> searchDataList = new ArrayList<SearchData>();
				SearchData tempSearchData = null;
				while (ap.evalXPath() != -1) {
					tempSearchData = new SearchData();
					fillSearchData(tempSearchData, vn);
					searchDataList.add(tempSearchData);
					// Moves back from the child that fillSearchData stopped on to the result
					// element, so evalXPath can advance to the next result.
					vn.toElement(VTDNav.PARENT);
				}
				searchRes.searchDataList = searchDataList;
			}
		} catch (Exception e) {
			BHNLog.d(TAG, "processXml() -> caught exception: " + e.getMessage());
		}
		
		return searchRes;
	}
	
	/**
	 * Has no setter; processXml assigns searchDataList directly, which works because both are
	 * nested in the same outer class.
	 */
	public static class SearchResult extends CommonResponse {
		private ArrayList<SearchData> searchDataList;
		
		public ArrayList<SearchData> getSearchDataList() {
			return searchDataList;
		}
	}
	
	public static class SearchData {
		private String name;
		private String address;
		private String address2;
		private String phoneNumber;
		private String city;
		private String state;
		private String webURL;
		private String zipCode;
		private String listingId;
		
		public String getName() {
			return name;
		}
		/**
		 * Removes every "^^^^^" run, so "Joe's^^^^^Diner" becomes "Joe'sDiner"; a null argument
		 * leaves name unchanged.
		 */
		public void setName(String name) {
			if(name != null) {
				this.name = name.replace("^^^^^", "");
			}
		}
		public String getAddress() {
			return address;
		}
		public void setAddress(String address) {
			this.address = address;
		}
		public String getAddress2() {
			return address2;
		}
		public void setAddress2(String address2) {
			this.address2 = address2;
		}
		public String getPhoneNumber() {
			return phoneNumber;
		}
		public void setPhoneNumber(String phoneNumber) {
			this.phoneNumber = phoneNumber;
		}
		public String getCity() {
			return city;
		}
		public void setCity(String city) {
			this.city = city;
		}
		public String getState() {
			return state;
		}
		public void setState(String state) {
			this.state = state;
		}
		public String getWebURL() {
			return webURL;
		}
		public void setWebURL(String webURL) {
			this.webURL = webURL;
		}
		public String getZipCode() {
			return zipCode;
		}
		public void setZipCode(String zipCode) {
			this.zipCode = zipCode;
		}
		public String getListingId() {
			return listingId;
		}
		public void setListingId(String listingId) {
			this.listingId = listingId;
		}
	}
	
	
}

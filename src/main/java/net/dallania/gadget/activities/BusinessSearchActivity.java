/*
 * Runs a business search form with product, business and location fields, then shows the matches
 * in a list on the same screen. Find builds a request and passes it to the search controller, and
 * the answer comes back as message 108 on the handler given out by getDisplayHandler, which
 * switches the screen to the results panel. isQueryMode records which panel is visible, so the
 * on-screen back button and the system back key return to the form from results rather than
 * closing. Tapping a result opens a detail screen, while the special "more results" row opens the
 * full search as a web page. Message 145 shows an error dialog that clears all data and returns to
 * login.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.listener.DisplayListener;
import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.controller.SearchController;
import net.dallania.gadget.bhnlib.controller.SearchController.SearchResultHolder;
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest;
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest.QUERYTYPE;
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest.YellowBookData;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse.SearchData;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.UIUtil;

public class BusinessSearchActivity extends
		MPFragmentActivity implements OnClickListener, DisplayListener,
		Callback, OnItemClickListener {
	
	/**
	 * Created in initComponent; the search controller posts its results here through
	 * getDisplayHandler.
	 */
	private Handler handler = null;
	
	private Button backButton;
	private Button find; 
	private TextView header; 
	private ListView searchResultsListView;
	private TextView emptyMessage;
	private EditText productEntry;
	private EditText businessEntry;
	private EditText locationEntry; 
	private RelativeLayout queryPanel;
	private RelativeLayout resultsPanel;
	/**
	 * True while the form is visible; updateUIOnResults sets it false and the back handlers set it
	 * true again.
	 */
	private boolean isQueryMode = true;
	private CommonAdapter<SearchData> searchResultsAdapter;
	/**
	 * Kept between calls so initComponent can redraw the results if it runs again while the
	 * results panel is showing.
	 */
	private ArrayList<SearchData> searchResult;
	
	private SearchController searchController;
	private YellowBookData yellowBookData;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.business_search_list);
	}

	@Override
	public void initComponent() {
		handler = new Handler(this);
		header = (TextView) findViewById(R.id.lbl_head);
		header.setText(R.string.business_search);
		
		backButton = (Button) findViewById(R.id.back_button);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(this);
		
		find = (Button) findViewById(R.id.find);
		find.setOnClickListener(this);
		
		productEntry = (EditText)findViewById(R.id.search_product);
		businessEntry = (EditText) findViewById(R.id.search_business);
		locationEntry = (EditText) findViewById(R.id.search_location);
		
		searchResultsListView = (ListView) findViewById(R.id.searchresults);
		emptyMessage = (TextView) findViewById(R.id.no_search_results);
		
		queryPanel = (RelativeLayout) findViewById(R.id.query_panel);
		resultsPanel = (RelativeLayout) findViewById(R.id.results_panel);
		
		searchController = (SearchController)DataController.getControllerService("searchPagecontroller");
		// Redraws the last results only when the results panel was active and the list is
		// non-empty.
		if(!isQueryMode && searchResult!=null&&searchResult.size()>0){
			updateUIOnResults(searchResult);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find:
			sendYelloBookRequest();
			break;
		// In results mode this restores the form exactly as onBackPressed does; in query mode it
		// closes the screen.
		case R.id.back_button:{
			if(isQueryMode){
				finish();
			}else{
				header.setText(R.string.business_search);
				queryPanel.setVisibility(View.VISIBLE);
				backButton.setText(R.string.back);
				isQueryMode = true;
				resultsPanel.setVisibility(View.GONE);
			}
			
		}
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if(isQueryMode){
			super.onBackPressed();
		}else{
			header.setText(R.string.business_search);
			queryPanel.setVisibility(View.VISIBLE);
			backButton.setText(R.string.back);
			isQueryMode = true;
			resultsPanel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the query from the three fields: product "pizza" and business "Joe's" give the search
	 * string "pizza Joe's", while business alone gives " Joe's" with a leading space.
	 */
	private void sendYelloBookRequest(){
		boolean canSend = false;
		yellowBookData = new YellowBookHttpRequest.YellowBookData();
		yellowBookData.setType(QUERYTYPE.business);
		yellowBookData.setSearchType("byName");
		StringBuilder searchString = new StringBuilder();
		String entry = productEntry.getText().toString().trim();
		if(entry!=null&&entry.length()>0){
			canSend = true;
			searchString.append(entry);
		}
		entry = businessEntry.getText().toString().trim();
		if(entry!=null&&entry.length()>0){
			canSend = true;
			searchString.append(" ").append(entry);
		}
		yellowBookData.setSearchString(searchString.toString());
		entry = locationEntry.getText().toString().trim();
		if(entry!=null&&entry.length()>0){
			canSend = true;
			yellowBookData.setLocation(entry);
		}
		
		// A location is required: product "pizza" with a blank location leaves canSend false and
		// shows the dialog instead of sending.
		if(locationEntry.getText().toString().trim().equalsIgnoreCase("")) {
			canSend = false;
		}
		
		if(canSend){
			searchController.searchContact(rootFragment,yellowBookData);
		}else{
			UIUtil.showCustomDialog(this,
				getString(R.string.search_feild), "", "OK", "", 2, null, false);
		}
	}
	
	@Override
	public Handler getDisplayHandler() {
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Result message: closes the progress dialog, stores the list, and redraws only when the
		// holder also carries the request data.
		case 108:{
			Util.dismissProgressDialog(getSupportFragmentManager());
			SearchResultHolder result = (SearchResultHolder)msg.obj;
			if(result!=null){
				YellowBookData searchInput = result.getData();
				searchResult = result.getResult();				
				if(searchInput!=null){
					updateUIOnResults(searchResult);
				}
			}
		}
			break;
		// Error message: the dialog's OK button clears all controller data and sends the user to
		// the login screen.
		case 145: {
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					showLoginPage();
				}
			};
			UIUtil.showCustomDialog(BusinessSearchActivity.this,
					getString(R.string.error_9000), "Error", null, "OK", 0, clickListener,
					false);
			break;
		}
		default:
			break;
		}
		// Every message, known or not, is reported as handled.
		return true;
	}
	
	/**
	 * Clears all controller data before starting LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and
	 * the logged-out extra set to 1, then closes this screen.
	 */
	private void showLoginPage() {
		DataController.cleanupAllData();
		Intent intent = new Intent(this,
				LoginActivity.class);
		intent.putExtra("is_user_logged_out_unregister", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Switches to results mode and builds a new adapter; the list gets that adapter and a click
	 * listener only when there is at least one result, otherwise the empty message is shown.
	 */
	private void updateUIOnResults(ArrayList<SearchData> searchResult){
		Util.dismissProgressDialog(rootFragment.getFragmentManager());
		isQueryMode = false;
		header.setText(R.string.results);
		backButton.setText(R.string.search);
		queryPanel.setVisibility(View.GONE);
		resultsPanel.setVisibility(View.VISIBLE);
		searchResultsAdapter = getAdapter(searchResult);
		if(searchResult!=null && !searchResult.isEmpty()){
			emptyMessage.setVisibility(View.GONE);
			searchResultsListView.setOnItemClickListener(this);
			searchResultsListView.setAdapter(searchResultsAdapter);
		}else{
			emptyMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rows are built by the listener below, which inflates one layout per item and fills it in
	 * fillViewData.
	 */
	private CommonAdapter<SearchData> getAdapter(
			ArrayList<SearchData> searchResult) {
		CommonAdapter<SearchData> adapter = new CommonAdapter<SearchData>(
				BusinessSearchActivity.this, 0, searchResult, 2,
				"BusinessSearchActivity_SearchData");

		adapter.setAdapterListener(new AdapterListener<SearchData>() {
			LayoutInflater inflater = BusinessSearchActivity.this.getLayoutInflater();

			public View fillViewData(View view,
					SearchData searchData, int position) {
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView address = (TextView) view.findViewById(R.id.address);
				TextView phone = (TextView) view.findViewById(R.id.phone);
				
				// A row whose name equals UIUtil.MORE_STARS is the "more results" marker: it shows
				// the moreResults string and blanks the address and phone.
				if(	searchData.getName()!=null && searchData.getName().equalsIgnoreCase(UIUtil.MORE_STARS)) {
					name.setText(getString(R.string.moreResults));
					address.setText("");
					phone.setText("");
				} else {
					name.setText(searchData.getName());
					
					// A missing address or phone leaves that view's current text unchanged.
					if (address != null && searchData.getAddress() != null)
						address.setText(searchData.getAddress());
	
					if (phone != null && searchData.getPhoneNumber() != null)
						phone.setText(searchData.getPhoneNumber());
				}
				return view;
			}

			public View createAndFillView(SearchData receivedCall,
					int position) {
				int layoutId = R.layout.business_search_result_item;
				// Returns null when the inflater or the inflated view is missing, so no row view
				// is produced.
				if (inflater == null) {
					return null;
				}
				View view = inflater.inflate(layoutId, null, false);
				if (view == null) {
					return null;
				}
				fillViewData(view, receivedCall, position);
				return view;
			}

			// Every row uses the same layout, so there is a single view type.
			public int getItemViewType(SearchData item, int position) {
				return 0;
			}

			public void updateViewData(
					CommonAdapter<SearchData> adapter) {
			}

		});
		return adapter;
	}
	
	 @Override
     protected  void onDestroy() {
     	super.onDestroy();
     	// Closes any progress dialog still showing and releases the stored results.
     	Util.dismissProgressDialog(rootFragment.getFragmentManager());
    	searchResult = null;
     }

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		SearchData searchData = (SearchData)parent.getAdapter().getItem(position);
		// The "more results" row opens the full search in a web page
		if(	searchData.getName()!=null && searchData.getName().equalsIgnoreCase(UIUtil.MORE_STARS)) {
			// The web search joins product and business with a space and trims it, so product
			// "pizza" with an empty business gives "pizza"; both the query and the location are
			// URL-encoded.
			StringBuilder searchString = new StringBuilder();
			String entry = productEntry.getText().toString().trim();
			if(entry!=null&&entry.length()>0){
				searchString.append(entry).append(" ");
			}
			entry = businessEntry.getText().toString().trim();
			if(entry!=null&&entry.length()>0){
				searchString.append(entry);
			}
			StringBuilder moreUrl = new StringBuilder("http://www.yellowbook.com/yellow-pages/?what=");
			moreUrl.append(Uri.encode(searchString.toString().trim())).append("&where=").append(Uri.encode(locationEntry.getText().toString().trim()));
			
			Intent	businessSearchWebView = new Intent(getBaseContext(),
					DisplayWebContentActivity.class);
			businessSearchWebView.putExtra("launchURL", moreUrl.toString());
			businessSearchWebView.putExtra("callerHeader", "Search");
			startActivity(businessSearchWebView);
		} else {
			// Any other row opens the detail screen, with each field of the result passed as a
			// separate extra.
			Intent intent = new Intent(this,BusinessSearchResultDetail.class);
			intent.putExtra("name", searchData.getName());
			intent.putExtra("address1", searchData.getAddress());
			intent.putExtra("address2", searchData.getAddress2());
			intent.putExtra("phone", searchData.getPhoneNumber());
			intent.putExtra("city", searchData.getCity());
			intent.putExtra("state", searchData.getState());
			intent.putExtra("zipcode", searchData.getZipCode());
			intent.putExtra("listing_id", searchData.getListingId());
			intent.putExtra("webUrl", searchData.getWebURL());
			startActivity(intent);
		}
	}

	@Override
	public void updateCommonData(int argType) {
	}

}

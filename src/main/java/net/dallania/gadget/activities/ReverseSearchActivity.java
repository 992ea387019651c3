/*
 * Runs a reverse phone search screen with two panels: a query panel where a number is typed and a
 * results panel listing matches. Tapping find builds a request object and passes it, with the root
 * fragment, to the search controller. The reply arrives as a message on the Handler returned by
 * getDisplayHandler, and handleMessage switches panels through updateUIOnResults. The isQueryMode
 * flag records which panel is showing and decides whether back leaves the screen or returns to the
 * query panel. Picking a row opens a detail screen, or a web lookup page for the special
 * more-results row.
 */
package net.dallania.gadget.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse;
import net.dallania.gadget.ui.DisplayWebContentActivity;
import net.dallania.gadget.utils.UIUtil;

public class ReverseSearchActivity extends 
MPFragmentActivity implements View.OnClickListener, DisplayListener, 
Handler.Callback, AdapterView.OnItemClickListener 
{
	
	private Button backButton;
	private Button find;
	
	private TextView header;
	private TextView emptyMessage;
	
	
	private ListView searchResultsListView;
	
	/**
	 * Rebuilt by getAdapter for each result set; null until the first results are shown.
	 */
	private CommonAdapter<YellowBookHttpResponse.SearchData> searchResultsAdapter;
	
	private RelativeLayout queryPanel;
	private RelativeLayout resultsPanel;
	
	private EditText search_phone;
	
	private Handler handler = null;
	
	private SearchController searchController;
	
	/**
	 * Last result list from the controller, kept so initComponent can redraw the results panel;
	 * cleared in onDestroy.
	 */
	ArrayList<YellowBookHttpResponse.SearchData> searchResult;
	
	/**
	 * True while the query panel is visible; updateUIOnResults sets it false and both back paths
	 * set it true again.
	 */
	private boolean isQueryMode = true;
	
	/**
	 * Replaced with a new object on every find tap.
	 */
	private YellowBookHttpRequest.YellowBookData yellowBookData;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reverse_search_list);
	
	}

	@Override
	public void initComponent() 
	{
		
		// Messages posted to this handler are dispatched to handleMessage on this activity;
		// getDisplayHandler returns the same instance.
		handler = new Handler(this);
		
		header = (TextView)findViewById(R.id.lbl_head);
		header.setText(R.string.reverse_search);
		
		emptyMessage = (TextView) findViewById(R.id.no_search_results);
		
		backButton = (Button)findViewById(R.id.back_button);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(this);
		
		find = (Button)findViewById(R.id.find);
		find.setOnClickListener(this);
		
		search_phone = (EditText) findViewById(R.id.search_phone);

		queryPanel = (RelativeLayout)findViewById(R.id.query_panel);
		resultsPanel = (RelativeLayout)findViewById(R.id.results_panel);
		
		searchResultsListView = (ListView)findViewById(R.id.searchresults);
		
		// Looks up a shared controller by its registry key; the cast assumes that key maps to a
		// SearchController.
		searchController = (SearchController) DataController.getControllerService("searchPagecontroller");
		
		// Restores the results panel when results are held and the flag says results mode, instead
		// of leaving the freshly bound views on the query panel.
		if(!isQueryMode && searchResult!=null && searchResult.size()>0)
			updateUIOnResults(searchResult);
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		
		case R.id.back_button:
		{
			// In results mode the back button means new search: it restores the query panel and
			// keeps the typed number, and only leaves the screen from the query panel.
			if( isQueryMode )
				finish();
			else
			{
				header.setText(R.string.reverse_search);
				queryPanel.setVisibility(View.VISIBLE);
				backButton.setText(R.string.back);
				isQueryMode = true;
				resultsPanel.setVisibility(View.GONE);
			}
		}
			break;
		
			
		case R.id.find:
		{
	        sendYelloBookRequest();
		}
		break;
		
		}
		
	}
	
	@Override
	public void onBackPressed() 
	{
		// Mirrors the back button, so system back also leaves only from the query panel.
		if ( isQueryMode ) 
		{
			super.onBackPressed();
		}
		else 
		{
			header.setText(R.string.reverse_search);
			queryPanel.setVisibility(View.VISIBLE);
			backButton.setText(R.string.back);
			isQueryMode = true;
			resultsPanel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sending request to yellow book for reverse search by calling searchContact in searchController
	 * Fill if any appropriate search criteria details to YellowBookData class in request package
	 */
	private void sendYelloBookRequest() 
	{
		yellowBookData = new YellowBookHttpRequest.YellowBookData();
		
		// Trimming makes an entry of only spaces count as empty, so it gets the prompt dialog
		// instead of a request.
		String entry = search_phone.getText().toString().trim();
		
		if (entry!=null && entry.length() > 0)
		{
			yellowBookData.setType(YellowBookHttpRequest.QUERYTYPE.reverse);
			yellowBookData.setPhoneNumber(entry);
			// The reply is not returned here; it arrives later as a message handled in
			// handleMessage.
			searchController.searchContact(rootFragment, yellowBookData);
		}
		else
		{
			// Empty entry: shows a single-button prompt and sends nothing.
			UIUtil.showCustomDialog(this,
					getString(R.string.search_feild),
					"",
					"OK",
					"",
					2,null,false);
		}
	}

	@Override
	public Handler getDisplayHandler() 
	{
		return handler;
	}

	@Override
	public boolean handleMessage(Message msg) 
	{
		
		
		switch (msg.what) 
		{
		// Search reply: obj holds the result list and the request data, and the UI is updated only
		// when the request data is present, even if the list is empty.
		case 108:
		{
			SearchController.SearchResultHolder result = (SearchController.SearchResultHolder) msg.obj;
			
			if(result!=null)
			{		
				YellowBookHttpRequest.YellowBookData data = result.getData();
				// Stored even when the request data is null, so a later initComponent can still
				// show it.
				searchResult = result.getResult();
				if(data!= null)
					updateUIOnResults(searchResult);
			}	
		}
		break;
		
		case 145:
		{
			// Invalid session: show an error dialog, then return to the login page
			DialogInterface.OnClickListener onOKListner = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showLoginPage();
				}
			};
			UIUtil.showCustomDialog(this, getString(R.string.error_9000), "Error", 
					null, "OK", 0, onOKListner, false);
		}
		break;

		}

		// Runs after every message, including codes not handled above, so any progress dialog is
		// closed whatever the outcome.
		Util.dismissProgressDialog(getSupportFragmentManager());

		return true;
	}

	private void showLoginPage()
	{
		// Clears held controller data first; CLEAR_TOP then removes activities above an existing
		// login screen in the back stack, and this screen finishes itself.
		DataController.cleanupAllData();
		Intent nextActivityIntent = new Intent(this, LoginActivity.class);
		nextActivityIntent.putExtra("is_user_logged_out_unregister", 1);
		nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextActivityIntent);
		finish();
	}

	/*
	 * Updates Ui on successful search
	 */
	private void updateUIOnResults(ArrayList<YellowBookHttpResponse.SearchData> searchResult) {

		// Switches to results mode: the header and back button text change, and back now returns
		// to the search panel.
		isQueryMode=false;
		header.setText(R.string.results);
		backButton.setText(R.string.search);

		queryPanel.setVisibility(View.GONE);
		resultsPanel.setVisibility(View.VISIBLE);


		searchResultsAdapter = getAdapter(searchResult);
		
		// A null or empty list shows the empty message and detaches the adapter, so rows from an
		// earlier search do not remain visible.
		if(searchResult != null && searchResult.size() > 0){
			emptyMessage.setVisibility(View.GONE);
			searchResultsListView.setOnItemClickListener(this);
			searchResultsListView.setAdapter(searchResultsAdapter);
			
		}else{
			searchResultsListView.setAdapter(null);
			emptyMessage.setVisibility(View.VISIBLE);
		}		
	}
	
	/*****
	 * Get Adapter to populate results listview
	 * 
	 * @param searchResult
	 * @return CommonAdapter<SearchData> adapter
	 */

	private CommonAdapter<YellowBookHttpResponse.SearchData> getAdapter(ArrayList<YellowBookHttpResponse.SearchData> searchResult) {
		

		// Row views are built and filled by the listener set below rather than by the adapter
		// itself.
		CommonAdapter<YellowBookHttpResponse.SearchData> adapter = new CommonAdapter<YellowBookHttpResponse.SearchData>(this,
				0, searchResult, 
				2,
				"ReverseSearchActivity_SearchData");
		adapter.setAdapterListener(new AdapterListener<YellowBookHttpResponse.SearchData>() 
		{
			// Inflater obtained once when the listener is created and reused for every row.
			LayoutInflater inflater = getLayoutInflater();

			@Override
			public View fillViewData(View view,
					YellowBookHttpResponse.SearchData searchData,
					int position) 
			{
				TextView name = (TextView) view.findViewById(R.id.name);
				TextView address = (TextView)view.findViewById(R.id.address);
				TextView phone = (TextView)view.findViewById(R.id.phone);
			
				// The "more results" row is shown as a link; onItemClick opens the web lookup for it
				if (searchData.getName()!=null && 
						searchData.getName().equalsIgnoreCase(UIUtil.MORE_STARS))
				{	
					// Marker row: the name cell shows the more-results text and the address and
					// phone cells are emptied.
					name.setText(getString(R.string.moreResults));
					address.setText("");
					phone.setText("");
				}
				else
				{
					name.setText(searchData.getName());
					// Address and phone are set only when both the view and the value exist;
					// otherwise the view keeps whatever text it already held.
					if(address!=null && searchData.getAddress() != null){
						address.setText(searchData.getAddress());
					}				
					if(phone!=null && searchData.getPhoneNumber() != null)
					{
						// The phone value goes through two conversions: first from its stored
						// format to a plain number, then to the display format.
						String temp = UIUtil.ConvertFormatStringToPhNum(searchData.getPhoneNumber());
						temp = UIUtil.ConvertPhNumtoFormatStringForPhone(temp);
						phone.setText(temp);
					}	
				}
				
				return view;
			}

			@Override
			public View createAndFillView(YellowBookHttpResponse.SearchData receivedCall, int position)
			{
				// Every row uses the same layout, matching the single view type 0 from
				// getItemViewType.
				int layoutId = R.layout.business_search_result_item;
				if (inflater != null) {
					View view = inflater.inflate(layoutId, null, false);
					if (view != null) {
						fillViewData(view, receivedCall, position);
						return view;
					}
				}
				// Null when no inflater is available or inflation yields no view.
				return null;
			}

			@Override
			public int getItemViewType(YellowBookHttpResponse.SearchData t, int position) {
				return 0;
			}

			@Override
			public void updateViewData(CommonAdapter<YellowBookHttpResponse.SearchData> adapter) {
			}
		});
		return adapter;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismisses any remaining progress dialog and drops the held results.
		Util.dismissProgressDialog(rootFragment.getFragmentManager());
		searchResult =null;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//Moving to more details  page
		YellowBookHttpResponse.SearchData rowData = (YellowBookHttpResponse.SearchData) parent.getAdapter().getItem(position);
		// The marker row opens a web lookup page for the trimmed number currently in the input
		// field, which differs from the searched number if the field was edited after the search.
		if (rowData.getName()!=null && 
				rowData.getName().equalsIgnoreCase(UIUtil.MORE_STARS))
		{
				String searchNametxt=search_phone.getText().toString().trim();
				Intent is = new Intent(getBaseContext(), DisplayWebContentActivity.class);
				is.putExtra("launchURL", "http://www.yellowbook.com/reverse-phone-lookup/?phone="+searchNametxt);
				is.putExtra("callerHeader", "Search");
				startActivity(is);
		}
		else
		{	
				// Other rows pass each listing field as a separate extra to the detail screen.
				Intent nextActivityIntent = new Intent(this, 
						BusinessSearchResultDetail.class);
				//Getting data for pop more details page
				nextActivityIntent.putExtra("name", rowData.getName());
				nextActivityIntent.putExtra("address1", rowData.getAddress());
				nextActivityIntent.putExtra("address2", rowData.getAddress2());
				nextActivityIntent.putExtra("phone", rowData.getPhoneNumber());
				nextActivityIntent.putExtra("city", rowData.getCity());
				nextActivityIntent.putExtra("state", rowData.getState());
				nextActivityIntent.putExtra("zipcode", rowData.getZipCode());
				nextActivityIntent.putExtra("listing_id", rowData.getListingId());
				nextActivityIntent.putExtra("webUrl", rowData.getWebURL());
		
		startActivity(nextActivityIntent);	
		}
	}

	/**
	 * Left empty; common-data updates do not change this screen.
	 */
	@Override
	public void updateCommonData(int argType)
	{
		
	}
	
}

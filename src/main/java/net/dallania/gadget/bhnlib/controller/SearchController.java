/*
 * Runs a directory search and routes its reply to the UI. searchContact hides the soft keyboard,
 * shows the progress dialog and sends one search request carrying the query and the selected
 * subscriber; the reply arrives through responseHandler in handleMessage. A successful result with
 * records is wrapped with its query in a SearchResultHolder, kept in holder for getSearchResult
 * and sent to the UI as message 108. Session errors go to the UI as message 145, and other
 * outcomes become dialogs.
 */
package net.dallania.gadget.bhnlib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest;
import net.dallania.gadget.bhnlib.http.request.YellowBookHttpRequest.YellowBookData;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse.SearchData;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse.SearchResult;

public class SearchController extends AbstractController {

    /**
     * Last successful result; each new one replaces it, while failed searches and cleanData leave
     * it in place.
     */
    private SearchResultHolder holder;
    
    private DataController controller;
    
    SearchController(DataController controller) {
        super();
        responseHandler = new Handler(this);
        
        this.controller = controller;
    }
    
    /**
     * A null fragment or request data does nothing: no keyboard change, dialog or request.
     */
    public void searchContact(Fragment fragment, YellowBookData reqData) {
        if (fragment != null && reqData != null) {
            InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                // The window token comes from the decor view rather than from a particular input
                // view.
                imm.hideSoftInputFromWindow(fragment.getActivity().getWindow().getDecorView()
                        .getWindowToken(), 0);
                
            Util.showProgressDialog(fragment.getFragmentManager());
            YellowBookHttpRequest yellowbookreq = new YellowBookHttpRequest(responseHandler);
            yellowbookreq.setData(reqData);

            // The left-selected number takes priority over the number-screen selection; with
            // neither set, setSubscriber is not called.
            if (controller.getLeftSelectedPhoneNum() != null) {
                yellowbookreq.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
            } else if (controller.getNumScreenSelectedPhoneNum() != null) {
                yellowbookreq.setSubscriber(controller.getNumber(
                        controller.getNumScreenSelectedPhoneNum()));
            }

            sendHttpRequest(yellowbookreq, fragment);
        }
    }
    
    @Override
    public boolean handleMessage(Message msg) {
        // Every path returns true, including what codes this switch does not list.
        boolean result = true;
        switch (msg.what) {
            case 100:
                result = true;
                break;

            case 17: {
                // Only what 17 is handled; the reply's request carries both the parsed response
                // and the original query.
                AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;
                
                if (req != null) {
                    YellowBookHttpResponse yellowBookResponse = (YellowBookHttpResponse) req
                            .getResponseData();
                    if (yellowBookResponse != null) {
                        // arg1 101 means a reply body was parsed; any other value is treated as an
                        // HTTP failure and shows its message.
                        if (msg.arg1 == 101) {
                            SearchResult searchResult = yellowBookResponse
                                    .getSearchResult();
                            // The list is parsed only for error code 0, so an empty list shows
                            // "No records found." only then; any other code is examined below.
                            if (searchResult != null && (searchResult.getErrorcode() != 0
                                    || searchResult.getSearchDataList() != null
                                    && searchResult.getSearchDataList().size() > 0)) {
                                YellowBookData data = ((YellowBookHttpRequest) req)
                                        .getData();
                                if (searchResult.getErrorcode() == 0) {
                                    ArrayList<SearchData> searchList = searchResult
                                            .getSearchDataList();
                                    // The query is kept with its records, and holder stays
                                    // readable through getSearchResult after message 108.
                                    holder = new SearchResultHolder(data, searchList);
                                    sendResponseMessageToUI(req, getMessage(
                                                    108, holder));
                                } else if (searchResult.getErrorcode() == 9000 ||
                                        searchResult.getErrorcode() == 103) {
                                    // Session or login is no longer valid
                                    sendResponseMessageToUI(req, 
                                            getMessage(145, searchResult));
                                } else {
                                    Util.showErrorDialog(activity,
                                            searchResult.getErrordesc(), true);
                                }
                            } else {
                                // Reached for a null result, or for code 0 with an empty or
                                // missing list; the dialog title is empty.
                                Util.showSuccessDialog(activity, "", "No records found.", true);
                            }
                        } else {
                            Util.showErrorDialog(activity,
                                    yellowBookResponse.getHttpErrorMessage(), true);
                        }
                    }
                }
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void cleanData() {
        // Only the activity reference is dropped; holder and controller are kept.
        activity = null;
    }
    
    public SearchResultHolder getSearchResult() {
        return holder;
    }
    
    /**
     * Pairs a search query with the records it returned; the setters replace either part.
     */
    public static class SearchResultHolder {
        private YellowBookData data;
        private ArrayList<SearchData> result;
        
        public SearchResultHolder(YellowBookData data, ArrayList<SearchData> result) {
            super();
            this.data = data;
            this.result = result;
        }
        
        public YellowBookData getData() {
            return data;
        }
        
        public void setData(YellowBookData data) {
            this.data = data;
        }
        
        public ArrayList<SearchData> getResult() {
            return result;
        }
        
        public void setResult(ArrayList<SearchData> result) {
            this.result = result;
        }
        
    }
}

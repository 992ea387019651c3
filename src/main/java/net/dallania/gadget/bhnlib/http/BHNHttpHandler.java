/*
 * Runs HTTP requests on their own threads. A request arrives as a message whose what is its type
 * id and whose obj is the request object, and handleMessage starts a new thread that calls
 * sendRequest. Each dispatched request is first added to httpRequestList. That list is guarded by
 * this handler's monitor and shared with the worker threads, cancelAllHttpRequest, removeRequest
 * and getRequest. A worker sends its request only if the request is still listed when the thread
 * runs, so a cancel handled before that point stops it. Before the request is sent, its own
 * response handler receives an HTTP_STATUS_INPROGRESS message.
 */
package net.dallania.gadget.bhnlib.http;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.client.methods.HttpRequestBase;

public class BHNHttpHandler extends Handler {
    private String TAG = "BHNHttpHandler";

    /**
     * Holds requests that have been dispatched and not yet removed or cancelled. Every access
     * holds this handler's lock, because worker threads check the list concurrently.
     */
    ArrayList<AbstractHttpRequest> httpRequestList = null;

    public BHNHttpHandler(){
        httpRequestList = new ArrayList<AbstractHttpRequest>();
    }

    /**
     * Ids 1 to 43 are single request types accepted by the range check in handleMessage, and
     * HTTP_END (44) is the exclusive upper bound of that range. Ids 45 to 47 are control or batch
     * messages with their own branches. Values 100 to 102 are statuses: 100 is the what of the
     * in-progress notice, and controllers compare reply arg1 values against 101.
     */
    public static final int HTTP_REQUEST_LOGIN = 1;
    public static final int HTTP_REQUEST_LOGOFF = 2;
    public static final int HTTP_REQUEST_RINGTONE_QUERY = 3;
    public static final int HTTP_REQUEST_CALL_HISTORY = 4;
    public static final int HTTP_REQUEST_CALL_HISTORY_DELETE = 5;
    public static final int HTTP_REQUEST_CALL_FORWARD_STATUS = 6;
    public static final int HTTP_REQUEST_CALL_FORWARD_ENABLE = 7;
    public static final int HTTP_REQUEST_CALL_FORWARD_DISABLE = 8;
    public static final int HTTP_REQUEST_CONTACT_QUERY = 9;
    public static final int HTTP_REQUEST_CONTACT_ADD = 10;
    public static final int HTTP_REQUEST_CONTACT_EDIT = 11;
    public static final int HTTP_REQUEST_CONTACT_DELETE = 12;
    public static final int HTTP_REQUEST_CONTACT_SMS_NOTIFY_UPDATE = 13;
    public static final int HTTP_REQUEST_VM_AUDIO_CONV = 14;
    public static final int HTTP_REQUEST_VM_GET = 15;
    public static final int HTTP_REQUEST_VM_DELETE = 16;
    public static final int HTTP_REQUEST_YELLOWBOOK_SEARCH = 17;
    public static final int HTTP_REQUEST_SESSION_UPDATE = 18;
    public static final int HTTP_REQUEST_SMS = 19;
    public static final int HTTP_REQUEST_CLICK_TO_DIAL = 20;
    public static final int HTTP_REQUEST_GET_DSB_NUMS = 21;
    public static final int HTTP_REQUEST_CONTACT_IMPORT = 22;
    public static final int HTTP_REQUEST_UNREGISTER_SUBSCRIBER = 23;
    public static final int HTTP_REQUEST_SUBPROFILE_QUERY = 24;
    public static final int HTTP_REQUEST_CALLERID_SMS_ENABLE = 25;
    public static final int HTTP_REQUEST_CALLERID_SMS_DISABLE = 26;
    public static final int HTTP_REQUEST_EXPORT_CONTACT = 27;
    public static final int HTTP_REQUEST_RECENT_SMS = 28;
    public static final int HTTP_REQUEST_RECENT_SMS_CONVERSATION = 29;
    public static final int HTTP_REQUEST_SEND_SMS = 30;
    public static final int HTTP_REQUEST_SMS_ACTION = 31;
    public static final int HTTP_REQUEST_SMS_CONTACT_EXPORT = 32;
    public static final int HTTP_REQUEST_REGISTER_SUBSCRIBER = 33;
    public static final int HTTP_REQUEST_RECENT_SMS_EXPORT = 34;
    public static final int HTTP_REQUEST_SUBPROFILE_UPDATE = 35;
    public static final int HTTP_REQUEST_EULA_QUERY = 36;
    public static final int HTTP_REQUEST_SMS_STATE_CHANGE = 37;
    public static final int HTTP_REQUEST_SMS_STATE_QUERY = 38;
    public static final int HTTP_REQUEST_SMS_CONTACT_QUERY = 39;
    public static final int HTTP_REQUEST_EULA_CHANGE = 40;
    public static final int HTTP_REQUEST_NEW_CALL_COUNT = 41;
    public static final int HTTP_REQUEST_WIFI_PRECACHE = 42;
    public static final int HTTP_REQUEST_UPDATE_TOKEN = 43;
    public static final int HTTP_END = 44;
    public static final int HTTP_REQUEST_BATCH_PROCESS = 45;
    public static final int HTTP_GET_TOTAL_TAKEN = 46;
    public static final int HTTP_CANCELL_ALL_REQUEST = 47;
    public static final int HTTP_STATUS_INPROGRESS = 100;
    public static final int HTTP_STATUS_SUCCESS = 101;
    public static final int HTTP_STATUS_FAILURE = 102;

    /**
     * Maps a message what to its constant's name for logging; for example, 14 gives
     * HTTP_REQUEST_VM_AUDIO_CONV.
     */
    public static String getRequestTypeName(int requestType) {

        String name;

        switch (requestType) {
            case HTTP_REQUEST_LOGIN:
                name = "HTTP_REQUEST_LOGIN";
                break;
            case HTTP_REQUEST_LOGOFF:
                name = "HTTP_REQUEST_LOGOFF";
                break;
            case HTTP_REQUEST_RINGTONE_QUERY:
                name = "HTTP_REQUEST_RINGTONE_QUERY";
                break;
            case HTTP_REQUEST_CALL_HISTORY:
                name = "HTTP_REQUEST_CALL_HISTORY";
                break;
            case HTTP_REQUEST_CALL_HISTORY_DELETE:
                name = "HTTP_REQUEST_CALL_HISTORY_DELETE";
                break;
            case HTTP_REQUEST_CALL_FORWARD_STATUS:
                name = "HTTP_REQUEST_CALL_FORWARD_STATUS";
                break;
            case HTTP_REQUEST_CALL_FORWARD_ENABLE:
                name = "HTTP_REQUEST_CALL_FORWARD_ENABLE";
                break;
            case HTTP_REQUEST_CALL_FORWARD_DISABLE:
                name = "HTTP_REQUEST_CALL_FORWARD_DISABLE";
                break;
            case HTTP_REQUEST_CONTACT_QUERY:
                name = "HTTP_REQUEST_CONTACT_QUERY";
                break;
            case HTTP_REQUEST_CONTACT_ADD:
                name = "HTTP_REQUEST_CONTACT_ADD";
                break;
            case HTTP_REQUEST_CONTACT_EDIT:
                name = "HTTP_REQUEST_CONTACT_EDIT";
                break;
            case HTTP_REQUEST_CONTACT_DELETE:
                name = "HTTP_REQUEST_CONTACT_DELETE";
                break;
            case HTTP_REQUEST_CONTACT_SMS_NOTIFY_UPDATE:
                name = "HTTP_REQUEST_CONTACT_SMS_NOTIFY_UPDATE";
                break;
            case HTTP_REQUEST_VM_AUDIO_CONV:
                name = "HTTP_REQUEST_VM_AUDIO_CONV";
                break;
            case HTTP_REQUEST_VM_GET:
                name = "HTTP_REQUEST_VM_GET";
                break;
            case HTTP_REQUEST_VM_DELETE:
                name = "HTTP_REQUEST_VM_DELETE";
                break;
            case HTTP_REQUEST_YELLOWBOOK_SEARCH:
                name = "HTTP_REQUEST_YELLOWBOOK_SEARCH";
                break;
            case HTTP_REQUEST_SESSION_UPDATE:
                name = "HTTP_REQUEST_SESSION_UPDATE";
                break;
            case HTTP_REQUEST_SMS:
                name = "HTTP_REQUEST_SMS";
                break;
            case HTTP_REQUEST_CLICK_TO_DIAL:
                name = "HTTP_REQUEST_CLICK_TO_DIAL";
                break;
            case HTTP_REQUEST_GET_DSB_NUMS:
                name = "HTTP_REQUEST_GET_DSB_NUMS";
                break;
            case HTTP_REQUEST_CONTACT_IMPORT:
                name = "HTTP_REQUEST_CONTACT_IMPORT";
                break;
            case HTTP_REQUEST_UNREGISTER_SUBSCRIBER:
                name = "HTTP_REQUEST_UNREGISTER_SUBSCRIBER";
                break;
            case HTTP_REQUEST_SUBPROFILE_QUERY:
                name = "HTTP_REQUEST_SUBPROFILE_QUERY";
                break;
            case HTTP_REQUEST_CALLERID_SMS_ENABLE:
                name = "HTTP_REQUEST_CALLERID_SMS_ENABLE";
                break;
            case HTTP_REQUEST_CALLERID_SMS_DISABLE:
                name = "HTTP_REQUEST_CALLERID_SMS_DISABLE";
                break;
            case HTTP_REQUEST_EXPORT_CONTACT:
                name = "HTTP_REQUEST_EXPORT_CONTACT";
                break;
            case HTTP_REQUEST_RECENT_SMS:
                name = "HTTP_REQUEST_RECENT_SMS";
                break;
            case HTTP_REQUEST_RECENT_SMS_CONVERSATION:
                name = "HTTP_REQUEST_RECENT_SMS_CONVERSATION";
                break;
            case HTTP_REQUEST_SEND_SMS:
                name = "HTTP_REQUEST_SEND_SMS";
                break;
            case HTTP_REQUEST_SMS_ACTION:
                name = "HTTP_REQUEST_SMS_ACTION";
                break;
            case HTTP_REQUEST_SMS_CONTACT_EXPORT:
                name = "HTTP_REQUEST_SMS_CONTACT_EXPORT";
                break;
            case HTTP_REQUEST_REGISTER_SUBSCRIBER:
                name = "HTTP_REQUEST_REGISTER_SUBSCRIBER";
                break;
            case HTTP_REQUEST_RECENT_SMS_EXPORT:
                name = "HTTP_REQUEST_RECENT_SMS_EXPORT";
                break;
            case HTTP_REQUEST_SUBPROFILE_UPDATE:
                name = "HTTP_REQUEST_SUBPROFILE_UPDATE";
                break;
            case HTTP_REQUEST_EULA_QUERY:
                name = "HTTP_REQUEST_EULA_QUERY";
                break;
            case HTTP_REQUEST_SMS_STATE_CHANGE:
                name = "HTTP_REQUEST_SMS_STATE_CHANGE";
                break;
            case HTTP_REQUEST_SMS_STATE_QUERY:
                name = "HTTP_REQUEST_SMS_STATE_QUERY";
                break;
            case HTTP_REQUEST_SMS_CONTACT_QUERY:
                name = "HTTP_REQUEST_SMS_CONTACT_QUERY";
                break;
            case HTTP_REQUEST_EULA_CHANGE:
                name = "HTTP_REQUEST_EULA_CHANGE";
                break;
            case HTTP_REQUEST_NEW_CALL_COUNT:
                name = "HTTP_REQUEST_NEW_CALL_COUNT";
                break;
            case HTTP_REQUEST_WIFI_PRECACHE:
                name = "HTTP_REQUEST_WIFI_PRECACHE";
                break;
            case HTTP_REQUEST_UPDATE_TOKEN:
                name = "HTTP_REQUEST_UPDATE_TOKEN";
                break;
            case HTTP_END:
                name = "HTTP_END";
                break;
            case HTTP_REQUEST_BATCH_PROCESS:
                name = "HTTP_REQUEST_BATCH_PROCESS";
                break;
            case HTTP_GET_TOTAL_TAKEN:
                name = "HTTP_GET_TOTAL_TAKEN";
                break;
            case HTTP_CANCELL_ALL_REQUEST:
                name = "HTTP_CANCELL_ALL_REQUEST";
                break;
            case HTTP_STATUS_INPROGRESS:
                name = "HTTP_STATUS_INPROGRESS";
                break;
            case HTTP_STATUS_SUCCESS:
                name = "HTTP_STATUS_SUCCESS";
                break;
            case HTTP_STATUS_FAILURE:
                name = "HTTP_STATUS_FAILURE";
                break;

            // Any value without a constant, such as 0, 48 or 99, is logged as UNKNOWN rather than
            // causing an error.
            default:
                name = "UNKNOWN";
        }
        return name;
    }

    @Override
    public void handleMessage(Message msg) {
        BHNLog.d(TAG, "handleMessage() -> starting");
        // The what selects one of four paths: 46 and 47 are control messages, 1 to 43 is a single
        // request and 45 is a batch. Anything else, such as a status value of 100, is only logged.
        final int httpRequestId = msg.what;
        BHNLog.d(TAG, "handleMessage() -> httpRequestId = " + getRequestTypeName(httpRequestId));

        //process message
        if (httpRequestId == HTTP_GET_TOTAL_TAKEN) {
            // The reply goes to the handler in obj with the same what. It is sent only when this
            // handler reaches this message in its queue, so request messages queued here earlier
            // have already been handed to their threads, although they may not have finished.
            if (msg.obj instanceof Handler) {
                Handler mHandler = (Handler) msg.obj;
                Message mMsg = mHandler.obtainMessage(HTTP_GET_TOTAL_TAKEN);
                mMsg.sendToTarget();
            }
        } else if (httpRequestId == HTTP_CANCELL_ALL_REQUEST) {
            // Cancellation takes the same lock that the workers take, so a worker that has not yet
            // passed its membership check finds its request gone and returns.
            cancelAllHttpRequest();
        } else {
            // Check the request id value
            if (httpRequestId > 0 && httpRequestId < HTTP_END) {
                BHNLog.d(TAG, "handleMessage() -> normal request");
                // For any id in this range, obj must be an AbstractHttpRequest; any other object
                // throws ClassCastException here.
                final AbstractHttpRequest httpRequest = (AbstractHttpRequest) msg.obj;
                Handler handler = httpRequest.getResponseHandler();

                // The handler may be null, so validate it
                if (handler != null) {
                    // The in-progress notice is queued before the worker thread exists, so it goes
                    // onto the requester's handler ahead of anything the worker later posts there.
                    Message progressMessage = handler.obtainMessage(HTTP_STATUS_INPROGRESS, httpRequest);
                    progressMessage.sendToTarget();
                }

                // Add the request to the list
                synchronized (this) {
                    // The request is added before the thread starts, which lets the worker's
                    // contains check pass. A cancel handled in between removes the request, and
                    // the worker then sends nothing.
                    httpRequestList.add(httpRequest);
                }

                httpRequest.setRequestHandler(BHNHttpHandler.this);

                // Send request
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        // Inside the Runnable, this would refer to the Runnable itself, so the
                        // lock is taken on BHNHttpHandler.this to share the monitor used by the
                        // synchronized methods and blocks.
                        synchronized (BHNHttpHandler.this) {
                            if (!httpRequestList.contains(httpRequest)) {
                                return;
                            }
                        }

                        BHNLog.d(TAG, "handleMessage() -> calling httpRequest.sendRequest() in a new thread");
                        // This call runs outside the lock, so a slow request never holds up
                        // cancelAllHttpRequest, getRequest or other workers.
                        httpRequest.sendRequest();
                    }
                });

                // Start thread
                t.start();

            } else if (httpRequestId == HTTP_REQUEST_BATCH_PROCESS) {
                BHNLog.d(TAG, "handleMessage() -> batch request");
                // For a batch, the batch object's own handler gets one in-progress notice, then
                // each sub-request is listed and started on its own thread. Unlike the single
                // path, each sub-request's notice is sent from its worker, after the membership
                // check.
                BatchHttpRequest batchRequest = (BatchHttpRequest) msg.obj;
                Handler handler = batchRequest.getResponseHandler();

                // The handler may be null, so validate it
                if (handler != null) {
                    // Pass the http request reference to handler
                    Message progressMessage = handler.obtainMessage(HTTP_STATUS_INPROGRESS, batchRequest);
                    progressMessage.sendToTarget();
                }

                // Get the request list
                ArrayList<BatchHttpRequest.BatchRequestData> requestList = batchRequest.getBatchRequestList();
                // A null list dispatches nothing, even though the batch's in-progress notice has
                // already been queued. Otherwise the batch's response list is emptied before the
                // first sub-request thread starts.
                if (requestList != null) {
                    // Clear the response list
                    batchRequest.clearResponseList();

                    for (final BatchHttpRequest.BatchRequestData temp : requestList) {
                        // Entries with a null request are skipped. The rest run on independent
                        // threads, so they need not finish in list order.
                        if (temp.request != null) {
                            // Add the request to the list
                            synchronized (this) {
                                httpRequestList.add(temp.request);
                            }

                            // Set handler
                            temp.request.setRequestHandler(BHNHttpHandler.this);

                            // Send request
                            Thread t = new Thread(new Runnable() {
                                public void run() {
                                    synchronized (BHNHttpHandler.this) {
                                        // A sub-request that is cancelled before its thread
                                        // reaches this check sends neither its in-progress notice
                                        // nor the request.
                                        if (!httpRequestList.contains(temp.request)) {
                                            return;
                                        }
                                    }
                                    AbstractHttpRequest httpRequest = temp.request;
                                    Handler handler = httpRequest.getResponseHandler();

                                    // The handler may be null, so validate it
                                    if (handler != null) {
                                        // Pass the http request reference to handler
                                        Message progressMessage = handler.obtainMessage(HTTP_STATUS_INPROGRESS, httpRequest);
                                        progressMessage.sendToTarget();
                                    }


                                    // Send request
                                    BHNLog.d(TAG, "handleMessage() -> calling temp.request.sendRequest() in a new thread");
                                    temp.request.sendRequest();
                                }
                            });
                            // Start thread
                            t.start();
                        }
                    }
                }
            }
            BHNLog.d(TAG, "handleMessage() -> ending");
        }
    }

    /**
     * Drains the list from the front until it is empty. For each request it aborts the HTTP method
     * if one exists, clears the response handler and removes the request; with three listed
     * requests the loop runs three times and ends at size 0. Being synchronized, it cannot
     * interleave with a worker's membership check, a dispatch add, removeRequest or getRequest.
     */
    private synchronized void cancelAllHttpRequest() {

        if (httpRequestList!= null && httpRequestList.size() > 0) {

            AbstractHttpRequest req = httpRequestList.get(0);

            while (req != null) {

                // When the method is null the abort is skipped, but the request is still removed,
                // and removal alone stops a worker that has not yet passed its check.
                HttpRequestBase requestMethod = req.getRequestMethod();
                if (requestMethod != null) {
                    requestMethod.abort();
                }
                req.clearResponseHandler();

                httpRequestList.remove(0);

                req = null;

                if (httpRequestList.size() > 0) {
                    req = httpRequestList.get(0);
                }

            }
        }
    }

    /**
     * Removes the first element equal to request; a request that is not listed, or a null one,
     * leaves the list unchanged.
     */
    public synchronized void removeRequest(AbstractHttpRequest request) {
        // Remove the request from the list
        if (httpRequestList != null) {
            httpRequestList.remove(request);
        }
    }

    /**
     * Returns the earliest-added listed request with the given type id, or null if there is none.
     * For example, with two conversion requests listed under id 14, the older one is returned.
     */
    public synchronized AbstractHttpRequest getRequest(int requestType) {
        if (httpRequestList != null) {
            for (AbstractHttpRequest request : httpRequestList) {
                if (request != null && request.getRequestId() == requestType) {
                    return request;
                }
            }
        }
        return null;
    }

}

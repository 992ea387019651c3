/*
 * Builds and runs one HTTP request against the server and hands the parsed result to an Android
 * Handler. A subclass sets requestId and requestMethod in its init() and supplies the query string
 * through getRequestUri(). sendRequest() adds the server URL and common parameters, executes the
 * request on this DefaultHttpClient and turns the reply into the AbstractHttpResponse subclass
 * chosen by requestId. It then posts this object to the weakly held handler and finally
 * unregisters itself from the BHNHttpHandler. HTTPS connections use a socket factory whose trust
 * checks go to the platform's default X509 trust manager.
 */
package net.dallania.gadget.bhnlib.http.request;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.dallania.gadget.bhnlib.http.BHNHttpHandler;
import net.dallania.gadget.bhnlib.http.response.AbstractHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardDisableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardEnableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallForwardStatusHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryDeleteHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsDisableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.CallerIDSmsEnableHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ClickToDialHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactAddHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactDeleteHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactEditHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactImportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactSMSUpdateHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAChangeHttpResponse;
import net.dallania.gadget.bhnlib.http.response.EULAQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ExportContactHttpResponse;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse;
import net.dallania.gadget.bhnlib.http.response.LogOffHttpResponse;
import net.dallania.gadget.bhnlib.http.response.LoginHttpResponse;
import net.dallania.gadget.bhnlib.http.response.NewCallCountHttpResponse;
import net.dallania.gadget.bhnlib.http.response.RegisterSubHttpResponse;
import net.dallania.gadget.bhnlib.http.response.RingtoneHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SMSHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SMSStateChangeHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SMSStateQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SessionUpdateHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsActionHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsContactExportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentExportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsRecentHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SmsSendHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SubProfileUpdateHttpResponse;
import net.dallania.gadget.bhnlib.http.response.SubprofileQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.UnregisterSubHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMAudioConvHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMDeletetHttpResponse;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse;
import net.dallania.gadget.bhnlib.http.response.YellowBookHttpResponse;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.BHNUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@SuppressWarnings("deprecation")
public abstract class AbstractHttpRequest extends DefaultHttpClient {

    /**
     * Both timeouts are in milliseconds: 90 * 1000 = 90000, that is 90 seconds for connecting and
     * 90 seconds of socket inactivity.
     */
    private static final int CONNECTION_TIMEOUT = 90 * 1000;
    private static final int SOCKET_TIMEOUT = 90 * 1000;

    /**
     * These codes are negative, and getErrorHttpResponse swaps in a localized message only for
     * codes below zero; sendRequest also treats any negative status as a failure.
     */
    public static final int ERROR_HTTP = -100;
    public static final int ERROR_CONTENT_TYPE = -101;
    public static final int ERROR_COMMON = -102;
    public static final int ERROR_DEVELOPMENT = -103;

    public static final int PROGRESSBAR_SECTION = 2;

    /**
     * A response whose status equals 1 is reported to the handler as a failure, the same as a
     * negative status.
     */
    public static final int STATUS_ERROR = 1;

    private final String TAG = AbstractHttpRequest.class.getSimpleName();

    public final static String xmlType = "xml";
    public final static String htmlType = "html";
    public final static String jsonType = "json";

    /**
     * Sent as the output_type query parameter on every request; it defaults to "xml" until
     * setOutputType changes it.
     */
    protected String output_type = xmlType;

    /**
     * When true, a failed response is not posted to the handler; successful ones still are.
     */
    private boolean backgroundRequest;

    protected String version = LibUtils.buildVersion;
    protected final String client_type;

    {
        // Write version for each type.
        if (LibUtils.DTYPE == LibUtils.DEVICETYPE.ICONTROL) {
            // The device prefix is added before encoding, so the whole string, prefix included,
            // goes through getURLEncodedString; if DTYPE matches none of the three types, only
            // buildVersion is encoded.
            version = "icontrol." + LibUtils.buildVersion;
        } else if (LibUtils.DTYPE == LibUtils.DEVICETYPE.PHONE) {
            version = "aphone." + LibUtils.buildVersion;
        } else if (LibUtils.DTYPE == LibUtils.DEVICETYPE.TABLET) {
            version = "atab." + LibUtils.buildVersion;
        }

        version = LibUtils.getURLEncodedString(version);

        // The instance initializer runs right after super() and before each constructor body;
        // every branch assigns the final client_type, and the first supported check wins.
        if (BHNUtil.isAdmSupported()) {
            client_type = "6";
        } else if (BHNUtil.isGcmSupported()) {
            client_type = "7";
        } else {
            client_type = "4";
        }
    }

    /**
     * Chooses the server URL, the response class in getHttpResponseObject and the "what" of the
     * message posted to the handler.
     */
    protected int requestId;
    protected HttpRequestBase requestMethod;
    /**
     * Held weakly so that a pending request does not keep a destroyed screen's handler alive;
     * get() can therefore return null at delivery time.
     */
    protected WeakReference<Handler> resHandler;
    /**
     * Set by sendRequest and read by the receiver through getResponseData() after the message
     * arrives.
     */
    private AbstractHttpResponse httpResponse;
    /**
     * Registry that sendRequest's finally block removes this request from, unless the request was
     * aborted.
     */
    private BHNHttpHandler httpHandler;

    protected String subscriber;
    protected String session_id;

    /**
     * sendRequest sets this just before execute; responseTimeStamp is changed only through its
     * setter in this class.
     */
    private long startTimeStamp;
    private long responseTimeStamp;
    private String id;

    private String requestTag;

    private int progressType = 1;

    private HttpCallback httpCallback;

    /**
     * Applies the timeouts to this client's own parameters, which later connections and
     * createClientConnectionManager read.
     */
    public AbstractHttpRequest() {
        super();

        HttpParams params = getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);
    }

    public AbstractHttpRequest(Handler resHandler) {
        this();
        this.resHandler = new WeakReference<Handler>(resHandler);
    }

    public AbstractHttpRequest(Handler resHandler
            , String requestTag) {
        this(resHandler);
        this.requestTag = requestTag;
    }

    public void setOutputType(String outputType) {
        output_type = outputType;
    }

    public String getOutputType() {
        return output_type;
    }

    void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public int getRequestId() {
        return requestId;
    }

    public HttpRequestBase getRequestMethod() {
        return requestMethod;
    }

    public void setSessionId(String sessionId) {
        this.session_id = sessionId;
    }

    public void setSubscriber(String subscriber) {
        this.subscriber = subscriber;
    }

    /**
     * Set a handler null in case activity is destroyed but waiting for server response.
     */
    public void clearResponseHandler() {
        // Only clears the referent; the WeakReference object stays, so getResponseHandler then
        // returns null and sendRequest skips delivery.
        if (resHandler != null) {
            resHandler.clear();
        }
    }

    public void setResponseHandler(Handler resHandler) {
        // An earlier reference is cleared before it is replaced.
        if (this.resHandler != null) {
            this.resHandler.clear();
        }
        this.resHandler = new WeakReference<Handler>(resHandler);
    }

    public Handler getResponseHandler() {
        return resHandler != null ? resHandler.get() : null;
    }

    public AbstractHttpResponse getResponseData() {
        return httpResponse;
    }

    /**
     * @return HttpEntity instance that generated from parameters of HttpRequest.
     */
    public HttpEntity getReqHttpEntity() {
        // Default body for POST requests; sendRequest attaches an entity only when an override
        // returns non-null.
        return null;
    };

    /**
     * Overrides DefaultHttpClient's hook for its connection manager: plain sockets on port 80 for
     * http, CustomSSLSocketFactory on port 443 for https.
     */
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If building the TLS factory throws, the error is logged and https stays unregistered, so
        // an https request fails inside execute and sendRequest reports ERROR_HTTP.
        try {
            registry.register(
                    new Scheme("https", new CustomSSLSocketFactory(), 443));
        } catch (Exception e) {
            BHNLog.e(TAG, "createClientConnectionManager() -> caught exception: " + e.getMessage());
        }

        HttpParams params = getParams();
        ClientConnectionManagerFactory factory = null;
        // A manager factory class named in the client parameters is created by reflection; lookup
        // or instantiation failures are rethrown as errors, and with no name a
        // SingleClientConnManager is used.
        String className = (String)params.getParameter(
                "http.connection-manager.factory-class-name");
        if (className != null) {
            try {
                Class<?> clazz = Class.forName(className);
                factory = (ClientConnectionManagerFactory)clazz.newInstance();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("Invalid class name: " + className);
            } catch (IllegalAccessException ex) {
                throw new IllegalAccessError(ex.getMessage());
            } catch (InstantiationException ex) {
                throw new InstantiationError(ex.getMessage());
            }
        }
        return factory != null ?
                factory.newInstance(params, registry) :
                    new SingleClientConnManager(params, registry);
    }

    // Hides the session id before a request uri is written to the log.
    private static String maskSessionId(String uri) {
        // Example: "x.php?&subscriber=1&session_id=abc&y=2" becomes
        // "x.php?&subscriber=1&session_id=***&y=2"; the match stops at the next '&' or at the end.
        if (uri == null) {
            return null;
        }
        return uri.replaceAll("session_id=[^&]*", "session_id=***");
    }

    public void sendRequest() {
        try {
            // The subclass's relative path and query, such as "cfwd_disable.php?&subscriber=...".
            String uri = getRequestUri();
            BHNLog.d(TAG, "sendRequest() -> uri = " + maskSessionId(uri));
            if (uri != null) {
                // Escapes only spaces and carets: "a b^c" becomes "a%20b%5Ec"; any other reserved
                // characters must already be encoded by the subclass.
                uri = uri.replaceAll(" ", "%20")
                        .replaceAll("\\^", "%5E");
            }
            BHNLog.d(TAG, "sendRequest() -> uri = " + maskSessionId(uri));
            // The base URL comes from LibUtils.getServerURL for this requestId; output_type,
            // version and client_type are added to every request.
            uri = LibUtils.getServerURL(requestId)
                    + uri
                    + "&output_type="
                    + output_type
                    + "&version=" + version
                    + "&client_type=" + client_type;

            BHNLog.d(TAG, "sendRequest() -> uri = " + maskSessionId(uri));

            // With no requestMethod, the result is an ERROR_DEVELOPMENT response; if the built URL
            // does not start with "http", nothing is executed and httpResponse keeps its earlier
            // value.
            if (requestMethod != null) {
                if (uri.startsWith("http")){
                    requestMethod.setURI(URI.create(uri));

                    BHNLog.d(TAG, "sendRequest() -> URL = " + maskSessionId(String.valueOf(requestMethod.getURI())));

                    try {
                        // Only POST requests get a body, and only when getReqHttpEntity returns
                        // one.
                        if (requestMethod instanceof HttpPost) {
                            HttpEntity reqEntity = getReqHttpEntity();
                            if (reqEntity != null) {
                                ((HttpPost)requestMethod).setEntity(reqEntity);
                            }
                        }

                        startTimeStamp = System.currentTimeMillis();
                        HttpResponse response = execute(requestMethod);
                        boolean handledResponse = false;
                        if (response != null) {
                            StatusLine status = response.getStatusLine();
                            if (status != null) {
                                int statusCode = status.getStatusCode();
                                // Only status 200 is parsed by the requestId-specific class; any
                                // other status becomes ERROR_HTTP. In testing mode a 404 "Not
                                // Found" gives "[404] Not Found", which is logged before
                                // getErrorHttpResponse replaces it with the localized HTTP error
                                // text.
                                if (statusCode == 200) {
                                    httpResponse = getHttpResponseObject(response);
                                } else {
                                    StringBuilder buf = new StringBuilder();
                                    if (LibUtils.isTesting()) {
                                        buf.append("[").append(statusCode).append("] ");
                                    }
                                    buf.append(status.getReasonPhrase());
                                    httpResponse = getErrorHttpResponse(ERROR_HTTP, buf.toString());
                                }
                                handledResponse = true;
                            }
                        }

                        // A null response or null status line becomes ERROR_COMMON, so
                        // httpResponse is always set once execute has run.
                        if (!handledResponse) {
                            httpResponse = getErrorHttpResponse(ERROR_COMMON, "Common error");
                        }
                    } catch (Exception e) {
                        // Network and parsing exceptions are turned into an ERROR_HTTP response
                        // rather than being thrown to the caller.
                        BHNLog.e(TAG, "sendRequest() -> caught exception: " + e.getMessage());
                        httpResponse = getErrorHttpResponse(ERROR_HTTP, e.getMessage());
                    } finally {
                        try {
                            // The connection manager is shut down after every attempt, successful
                            // or not; a shut-down manager cannot serve another request.
                            getConnectionManager().shutdown();
                        } catch (Exception e) {
                            BHNLog.e(TAG, "sendRequest() -> caught exception: " + e.getMessage());
                        }
                    }
                }
            } else {
                httpResponse = getErrorHttpResponse(ERROR_DEVELOPMENT, "requestMethod is not defined.");
            }

            // Call handler
            Handler handler = getResponseHandler();
            if (handler == null) {
                BHNLog.i(TAG, "sendRequest() -> handler is null");
            }

            // Nothing is posted when the handler has been collected or cleared, or when
            // httpResponse is null.
            if (handler != null && httpResponse != null) {
                // Success means a status that is non-negative and not STATUS_ERROR (1). Such a
                // message carries what = requestId, arg1 = 101 and obj = this; a failure carries
                // arg1 = 102.
                if (httpResponse.getStatus() != STATUS_ERROR
                        && httpResponse.getStatus() >= 0) {
                    Message resMsg = handler.obtainMessage(requestId
                            , 101, 0, this);
                    resMsg.sendToTarget();
                } else {
                    // Returning here still runs the finally block, so a background request is
                    // unregistered even when its failure is dropped.
                    if (backgroundRequest)
                        return;

                    Message resMsg = handler.obtainMessage(requestId
                            , 102, 0, this);
                    resMsg.sendToTarget();
                }
            }
        } catch (Exception e) {
            BHNLog.e(TAG, "sendRequest() -> caught exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Aborted requests are left for whoever aborted them; any other request is removed
            // from the BHNHttpHandler once delivery is done or an exception is caught.
            if (requestMethod != null) {
                if (!requestMethod.isAborted()) {
                    if (httpHandler != null) {
                        httpHandler.removeRequest(this);
                    }
                }
            }
        }
    }

    /**
     * Creates the response class for requestId with no HTTP response behind it; requestId must be
     * one that getHttpResponseObject maps, because the result is used without a null check.
     */
    public AbstractHttpResponse getErrorHttpResponse(int errorCode, String message) {
        AbstractHttpResponse res = getHttpResponseObject(null);
        res.setStatus(errorCode);

        // Only errors are replaced with a more meaningful message.
        if (errorCode < 0) {
            // The caller's text is logged only in testing mode, before it is replaced.
            if (LibUtils.isTesting()) {
                BHNLog.i(TAG, "getErrorHttpResponse() -> error response: " + message);
            }

            Context context = LibUtils.getApplicationContext();
            if (context != null) {
                // With an application context, ERROR_HTTP gets R.string.error_http and every other
                // negative code, such as ERROR_COMMON (-102), gets R.string.error_default; without
                // a context the caller's message is kept.
                switch (errorCode) {
                    case ERROR_HTTP:
                        message = context.getString(R.string.error_http);
                        break;
                    default:
                        message = context.getString(R.string.error_default);
                        break;
                }
            }
        }
        // The message is stored as bytes in the platform default charset, the same place a real
        // response body would go.
        res.setResponseDataInBytes(message.getBytes());

        return res;
    }

    /**
     * Maps requestId to its response parser; ids 9 and 39 both use ContactQueryHttpResponse, and
     * an id outside 1 to 41 yields null.
     */
    private AbstractHttpResponse getHttpResponseObject(HttpResponse httpResponse) {
        AbstractHttpResponse response;
        switch (requestId) {
            case 1:
                response = new LoginHttpResponse(this, httpResponse);
                break;
            case 2:
                response = new LogOffHttpResponse(this, httpResponse);
                break;
            case 3:
                response = new RingtoneHttpResponse(this, httpResponse);
                break;
            case 4:
                response = new CallHistoryHttpResponse(this, httpResponse);
                break;
            case 5:
                response = new CallHistoryDeleteHttpResponse(this, httpResponse);
                break;
            case 6:
                response = new CallForwardStatusHttpResponse(this, httpResponse);
                break;
            case 7:
                response = new CallForwardEnableHttpResponse(this, httpResponse);
                break;
            case 8:
                response = new CallForwardDisableHttpResponse(this, httpResponse);
                break;
            case 9:
                response = new ContactQueryHttpResponse(this, httpResponse);
                break;
            case 10:
                response = new ContactAddHttpResponse(this, httpResponse);
                break;
            case 11:
                response = new ContactEditHttpResponse(this, httpResponse);
                break;
            case 12:
                response = new ContactDeleteHttpResponse(this, httpResponse);
                break;
            case 13:
                response = new ContactSMSUpdateHttpResponse(this, httpResponse);
                break;
            case 14:
                response = new VMAudioConvHttpResponse(this, httpResponse);
                break;
            case 15:
                response = new VMGetHttpResponse(this, httpResponse);
                break;
            case 16:
                response = new VMDeletetHttpResponse(this, httpResponse);
                break;
            case 17:
                response = new YellowBookHttpResponse(this, httpResponse);
                break;
            case 18:
                response = new SessionUpdateHttpResponse(this, httpResponse);
                break;
            case 19:
                response = new SMSHttpResponse(this, httpResponse);
                break;
            case 20:
                response = new ClickToDialHttpResponse(this, httpResponse);
                break;
            case 21:
                response = new GetSSONumHttpResponse(this, httpResponse);
                break;
            case 22:
                response = new ContactImportHttpResponse(this,httpResponse);
                break;
            case 23:
                response = new UnregisterSubHttpResponse(this,httpResponse);
                break;
            case 24:
                response = new SubprofileQueryHttpResponse(this, httpResponse);
                break;
            case 25:
                response = new CallerIDSmsEnableHttpResponse(this, httpResponse);
                break;
            case 26:
                response = new CallerIDSmsDisableHttpResponse(this, httpResponse);
                break;
            case 27:
                response = new ExportContactHttpResponse(this, httpResponse);
                break;
            case 28:
                response = new SmsRecentHttpResponse(this, httpResponse);
                break;
            case 29:
                response = new SmsRecentConversationHttpResponse(this, httpResponse);
                break;
            case 30:
                response = new SmsSendHttpResponse(this, httpResponse);
                break;
            case 31:
                response = new SmsActionHttpResponse(this, httpResponse);
                break;
            case 32:
                response = new SmsContactExportHttpResponse(this, httpResponse);
                break;
            case 33:
                response = new RegisterSubHttpResponse(this, httpResponse);
                break;
            case 34:
                response = new SmsRecentExportHttpResponse(this, httpResponse);
                break;
            case 35:
                response = new SubProfileUpdateHttpResponse(this, httpResponse);
                break;
            case 36:
                response = new EULAQueryHttpResponse(this, httpResponse);
                break;
            case 37:
                response = new SMSStateChangeHttpResponse(this,httpResponse);
                break;
            case 38:
                response = new SMSStateQueryHttpResponse(this,httpResponse);
                break;
            case 39:
                response = new ContactQueryHttpResponse(this,httpResponse);
                break;
            case 40:
                response = new EULAChangeHttpResponse(this,httpResponse);
                break;
            case 41:
                response = new NewCallCountHttpResponse(this,httpResponse);
                break;
            default:
                response = null;
                break;
        }
        return response;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public long getResponseTimeStamp() {
        return responseTimeStamp;
    }

    public void setResponseTimeStamp(long responseTimeStamp) {
        this.responseTimeStamp = responseTimeStamp;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * For the request that does not need foreground tasks.
     * Any failure will not be delivered to handler.
     */
    public void setBackgroundRequest(boolean backgroundReq) {
        backgroundRequest = backgroundReq;
    }

    public boolean isBackgroundRequest() {
        return backgroundRequest;
    }

    /**
     * This should be called when an instance is created. It fills in the
     * subscriber and the session id of the current login.
     */
    public void init() {
        // Reads the current login's phone and session id at call time, so a request built before
        // login or before a session change holds the old values; the session id is URL-encoded
        // here because getRequestUri appends it unchanged.
        subscriber = LibUtils.phone;
        session_id = LibUtils.getURLEncodedString(LibUtils.sessionId);
    }

    public void setRequestHandler(BHNHttpHandler bhnHttpHandler) {
        httpHandler = bhnHttpHandler;
    }

    public String getRequestTag() {
        return requestTag;
    }

    /**
     * Defaults to 1 until changed.
     */
    public void setProgressbarType(int type) {
        progressType = type;
    }

    public int getProgressbarType() {
        return progressType;
    }

    public void setHttpCallback(HttpCallback callback) {
        httpCallback = callback;
    }

    public HttpCallback getHttpCallback() {
        return httpCallback;
    }

    public abstract String getRequestUri();


    /**
     * Keeps the name of a fragment tag and a weak reference to its activity, so the target
     * fragment can be looked up again when the response arrives.
     */
    public static class HttpCallback {
        private String fragmentName;
        private WeakReference<Activity> activity;

        public HttpCallback(String fragmentName, Activity act) {
            this.fragmentName = fragmentName;
            this.activity = new WeakReference<Activity>(act);
        }

        public Activity getActivity() {
            return activity.get();
        }

        /**
         * Returns null when no tag is set, when the activity has been collected or when it is not
         * a FragmentActivity.
         */
        public Fragment getFragment() {
            Fragment fragment = null;
            if (fragmentName == null) {
                return fragment;
            }

            Activity referedActivity = activity.get();
            if (referedActivity instanceof FragmentActivity) {
                // A name with '|' is a path: the first tag is looked up in the activity's support
                // fragment manager and each later tag in the previous fragment's child manager,
                // e.g. "outer|inner".
                if( fragmentName.indexOf("|") != -1){
                    String [] tempFragmentName = fragmentName.split("\\|");
                    Fragment tempFragment = null;

                    for(String aTempFragmentName : tempFragmentName){
                        if(tempFragment == null){
                            tempFragment = ((FragmentActivity) referedActivity).getSupportFragmentManager()
                                    .findFragmentByTag(aTempFragmentName);
                        }
                        else{
                            tempFragment = tempFragment.getChildFragmentManager().findFragmentByTag(aTempFragmentName);
                        }
                    }
                    fragment =  tempFragment;
                }
                else{
                    fragment = ((FragmentActivity) referedActivity).getSupportFragmentManager()
                            .findFragmentByTag(fragmentName);
                }

            }
            return fragment;
        }
     }

    /**
     * Inner class, so it can be created only through an AbstractHttpRequest instance, as
     * CustomSSLSocketFactory does.
     */
    public class FullX509TrustManager implements X509TrustManager {
        private final X509TrustManager defaultTrustManager;

        public FullX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            // Delegates to the platform trust store so server certificates are validated.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store; the first
            // X509TrustManager it returns is used, and if there is none a KeyStoreException is
            // thrown.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            if (found == null) {
                throw new KeyStoreException("No X509TrustManager available");
            }
            defaultTrustManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] argChain, String argAuthType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(argChain, argAuthType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] argChain, String argAuthType) throws CertificateException {
            defaultTrustManager.checkServerTrusted(argChain, argAuthType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Wraps a javax SSL socket factory so the Apache client registered for https gets its
     * unconnected sockets from it.
     */
    public class CustomSSLSocketFactory extends SSLSocketFactory {
        final String TAG = CustomSSLSocketFactory.class.getSimpleName();
        private javax.net.ssl.SSLSocketFactory FACTORY;

        public CustomSSLSocketFactory() throws KeyManagementException, UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
            // The superclass is set up with the default trust store, and FACTORY starts as the
            // HttpsURLConnection default.
            super((KeyStore) null);
            FACTORY = HttpsURLConnection.getDefaultSSLSocketFactory();
            // When the TLS context with FullX509TrustManager is built, its factory replaces the
            // default; if any step throws, the error is logged and the default factory stays.
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                TrustManager [] tm = {new FullX509TrustManager()};
                context.init(null, tm, new SecureRandom());
                FACTORY = context.getSocketFactory();
            } catch (Exception e) {
                BHNLog.e(TAG, "CustomSSLSocketFactory() -> caught exception: " + e.getMessage());
            }
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from whichever factory the constructor kept.
            return FACTORY.createSocket();
        }
    }
}

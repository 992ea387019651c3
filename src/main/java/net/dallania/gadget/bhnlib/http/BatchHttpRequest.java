/*
 * Fans several HTTP requests into one internal Handler and reports a single combined result to the
 * caller's Handler, which is held weakly. addHttpRequest points each request's replies at the
 * internal handler and stores an entry keyed by request id. handleMessage counts each reply,
 * classifies it through setErrorState and keeps a copy of the reply in the matching entry. Once
 * every entry has been counted and classified, it posts message 45 carrying a BatchHttpResponse.
 * The counters are only reset by clearResponseList, so call it before each run of the batch.
 */
package net.dallania.gadget.bhnlib.http;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.response.AbstractHttpResponse;
import net.dallania.gadget.utils.BHNLog;

public class BatchHttpRequest implements Handler.Callback{
	private String TAG=BatchHttpRequest.class.getSimpleName();
	private ArrayList<BatchRequestData> requestList;
	/**
	 * Counts every message whose what is 1 to 43, even one whose obj is not a request, and is
	 * compared with the list size.
	 */
	private int count=0;
	private Handler batchResponseHandler;
	private Object tag;
	/**
	 * Raised only by setErrorState, and only when the id is found in the list.
	 */
	private int successRequestCount=0;
	private int errorRequestCount=0;
	private boolean inProgress=false;
	private AbstractHttpRequest.HttpCallback httpCallback;
	/**
	 * Weak, so the batch does not keep the caller's handler alive; get() returns null once it has
	 * been collected.
	 */
	protected WeakReference<Handler> resHandler;
	
	
	public BatchHttpRequest(Handler responseHandler){
		resHandler=new WeakReference<Handler>(responseHandler);
		requestList=new ArrayList<BatchRequestData>();
		// Built with this as its Callback, so replies reach handleMessage on the looper of the
		// thread that constructs the batch.
		batchResponseHandler=new Handler(this);
	}
	
	
	public void addHttpRequest(AbstractHttpRequest request){
		BHNLog.d(TAG, "addHttpRequest() -> adding Batch Request: " + (request != null ? request.getId() : null));
		
		
		if(request!=null)
		{	
			request.setResponseHandler(batchResponseHandler);
			requestList.add(new BatchRequestData(request));
		}
	}
	
	public void removeHttpRequest(AbstractHttpRequest request){
		if(request!=null)
		{
			// Entries compare by request id only, so this removes the first entry with that id,
			// even if it holds a different request object.
			requestList.remove(new BatchRequestData(request));
		}
		
	}
	
	public Handler getResponseHandler()
	{
		return (resHandler!=null)?resHandler.get():null;
		
	}
	
	public void setHttpCallback(AbstractHttpRequest.HttpCallback callback){
		httpCallback = callback;
	}
	
	public AbstractHttpRequest.HttpCallback getHttpCallback(){
		return httpCallback;
	}

	/**
	 * Returns true when the message is consumed; false lets the Handler fall back to its own
	 * handleMessage for any other what value.
	 */
	public boolean handleMessage(Message message) {
		BHNLog.d(TAG, "handleMessage() -> starting");
		
		
		int requestId=message.what;
		
		BHNLog.d(TAG,"handleMessage() -> what = "+BHNHttpHandler.getRequestTypeName(requestId));
		
		// Message 100 carrying a request is passed straight on to the response handler
		if(requestId==100)
		{
			if(message.obj instanceof AbstractHttpRequest)
			{
				Handler resHandler = this.resHandler.get();
				if(resHandler!=null)
				{
					Message resMsg=resHandler.obtainMessage(requestId,message.obj);
					resMsg.sendToTarget();
				}
				
				return true;
			}
		}
		else if(requestId>=1 && requestId < 44)
		{
			count++;
			
			if(message.obj instanceof AbstractHttpRequest)
			{
				AbstractHttpRequest aRequest = (AbstractHttpRequest)message.obj;
				// arg1 102 is recorded as "networkerror" and 101 is classified by the response;
				// any other arg1 stores the reply but changes neither counter.
				if(message.arg1==102)
				{
					setErrorState(aRequest.getRequestId(), "networkerror", false);
					int requestId1=aRequest.getRequestId();
					BatchRequestData data = new BatchRequestData(requestId1);
					
					if(requestList!=null){
						int idx = requestList.indexOf(data);
						
						if(idx!=-1){
							BatchRequestData data1 = requestList.get(idx);
							// Message.obtain(message) makes a copy, because the original is
							// recycled by the Looper after dispatch.
							data1.setResponseMsg(Message.obtain(message));
						}
					}
					
					
				}
				else
				{
					if(message.arg1==101)
					{
						AbstractHttpResponse res=aRequest.getResponseData();
						
						if(res!=null)
						{
							if(res.isSuccessResponse())
							{
								setErrorState(aRequest.getRequestId(), "success", true);
							}
							else
							{
								setErrorState(aRequest.getRequestId(), "error", false);
							}
						}
						else
						{
							setErrorState(aRequest.getRequestId(), "error", false);
						}
					}
					int requestId1=aRequest.getRequestId();
					BatchRequestData data = new BatchRequestData(requestId1);
					
					if(requestList!=null){
						int idx = requestList.indexOf(data);
						
						if(idx!=-1){
							BatchRequestData data1 = requestList.get(idx);
							data1.setResponseMsg(Message.obtain(message));
						}
					}
				}
			}
			//if all request complete in the batch
			if(requestList!=null && count==requestList.size())
			{
				Handler resHandler = this.resHandler.get();
				// Needed alongside the count check, because count also includes replies that left
				// the counters unchanged.
				if((errorRequestCount+successRequestCount)==requestList.size())
				{
					
					inProgress=false;
					if(errorRequestCount==0){
						if(resHandler!=null)
						{
							Message resMsg=resHandler.obtainMessage(45, 101, 0, new BatchHttpResponse(requestList,tag));
							resMsg.sendToTarget();
						}
					}
					else{
						if(resHandler!=null)
						{
							Message resMsg=resHandler.obtainMessage(45, 102, 0, new BatchHttpResponse(requestList,tag));
							resMsg.sendToTarget();
						}
					}
					
				}
			}
			BHNLog.d(TAG, "handleMessage() -> returning true");
			
			return true;
		}
		
		BHNLog.d(TAG, "handleMessage() -> returning false");
		return false;
	}
	
	
	public void clearResponseList(){
		// Stored reply messages and the error flags on the entries are left as they are.
		count=0;
		successRequestCount=0;
		errorRequestCount=0;
		inProgress=true;
	}
	
	public int getRequestId(){
		return 45;
	}
	
	
	/**
	 * Flags the entry as an error without touching either counter, so the completion check is
	 * unaffected.
	 */
	public void setErrorMessageState(int requestId1,String errrorType){
		if(requestList!=null){
			BatchRequestData searchState = new BatchRequestData(requestId1);
			int idx = requestList.indexOf(searchState);
			
			if(idx!=-1){
					BatchRequestData state=requestList.get(idx);
					state.error = true;
					state.setErrorMessage(errrorType);
				}
			}
	}
	
	
	public String getErrorMessage(int requestId)
	{
		BatchRequestData findState = new BatchRequestData(requestId);
		int idx = requestList.indexOf(findState);
		if(idx!=-1)
		{
			BatchRequestData data = requestList.get(idx);
			return data.getErrorMessage();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Only "networkerror" and "error" (in any case) raise the error count; a call such as
	 * ("timeout", false) sets the entry's error flag and message but still counts as a success.
	 */
	public void setErrorState(int requestId1,String errrorType,boolean success){
		if(requestList!=null){
			BatchRequestData searchState = new BatchRequestData(requestId1);
			int idx = requestList.indexOf(searchState);
			
			if(idx!=-1){
				
				if(!success)
				{
					BatchRequestData state=requestList.get(idx);
					state.error = true;
					state.setErrorMessage(errrorType);
					
					// only "networkerror" and "error" count as failed requests
					if(errrorType.equalsIgnoreCase("networkerror") || errrorType.equalsIgnoreCase("error")){
						errorRequestCount++;
					}
					else
					{
						successRequestCount++;
					}
				}
				else
				{
					successRequestCount++;
				}
			}
		}
	}
	
	public void setTag(Object argTag){
		tag=argTag;
	}
	
	public Object getTag(){
		return tag;
	}
	
	public ArrayList<BatchRequestData> getBatchRequestList(){
		return requestList;
	}
	
	
	public boolean isProgress(){
		return inProgress;
	}
	
	public static class BatchRequestData
	{
		AbstractHttpRequest request;
		int requestId;
		boolean error;
		String errorMessage;
		Message responseMsg;
	
		public BatchRequestData(AbstractHttpRequest req){
			request=req;
			// The id is read once here; the entry does not follow later changes to the request.
			requestId=req.getRequestId();
		}
		
		public BatchRequestData(int argRequestId){
			requestId=argRequestId;
		}
		
		
		/**
		 * Only requestId is compared, so a lookup key built from a bare id matches the full entry
		 * stored in the list.
		 */
		public boolean equals(Object object)
		{
			BatchRequestData compData = (BatchRequestData) object;
			return compData.requestId==requestId;
		}
		
		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		
		public Message getResponse() {
			return responseMsg;
		}

		public void setResponseMsg(Message resMsg) {
			this.responseMsg = resMsg;
		}

	}
	
	
	public static class BatchHttpResponse{
		
		ArrayList<BatchRequestData> requestList;
		Object tag;
		
		public BatchHttpResponse(ArrayList<BatchRequestData> argList,Object argTag){
			tag=argTag;
			
			// Keeps the batch's own list rather than a copy, so later changes to the batch show
			// through.
			requestList=argList;
		}
		
		public Object getTag(){
			return tag;
			
		}
		
		public ArrayList<BatchRequestData> getResponseList(){
			return requestList;
		}
	}
}

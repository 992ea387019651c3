/*
 * Keeps one shared instance that registers page controllers and stores phone selections, phone
 * adapters and cached bitmaps. Static lookups create the instance on first use, and
 * getControllerService builds each controller lazily by its string key, caching it until a cleanup
 * removes it. After login, the phone list moves from the login controller to this store and to the
 * landing page controller. The adapters are later built from that list through the UIListener
 * given to setUIFactoryInstance, which must be set before either adapter getter is first called,
 * since both call it without a check.
 */
package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.dallania.gadget.bhncontroller.factorylistener.UIListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.http.response.GetSSONumHttpResponse.PhoneDetail;
import net.dallania.gadget.utils.BHNLog;

public class DataController {

	
	/**
	 * Single shared instance, created lazily by getControllerService or getCommonController; the
	 * constructor is private, so only those two make it.
	 */
	private static DataController controller; 
	/**
	 * Adapter factory supplied from outside; read by both adapter getters and by
	 * destroyPhoneSpinnerAdapter.
	 */
	private  UIListener uiInstance;
	private String TAG = "DataController"; 
	
	 public void setUIFactoryInstance(UIListener argUIInstance){
			this.uiInstance= argUIInstance;
	}
	 
	 private DataController(){
	 }
	 
	 /**
	  * Creating the shared instance first lets a controller be requested before anything else has
	  * touched this class; the lookup itself goes to the instance cache.
	  */
	 public static AbstractController getControllerService(String argControllerID){
			if(controller==null){
				controller = new DataController();
			}
			
			return controller.getControllerInstance(argControllerID);
	}
	 
	 public static final String LOGIN_CONTROLLER = "loginpagecontroller";
	 public static final String LANDINGPAGE_CONTROLLER = "landingpagecontroller";
	 public static final String VOICEMAIL_CONTROLLER = "voicemailcontroller";
	 public static final String RECENTCALL_CONTROLLER = "recentCallcontroller";
	 public static final String SEARCH_CONTROLLER = "searchPagecontroller";
	 public static final String SETTING_CONTROLLER = "settingPagecontroller";
	 public static final String CONTACT_CONTROLLER = "contactController";
	 public static final String SMS_CONTROLLER = "smsController";
	 public static final String SMS_COMPOSE_CONTROLLER = "smsComposeController";
	 
	 /**
	  * Key groups used by cleanData to clean and forget every controller of one panel; the login
	  * controller is in no group, so only cleanControllers removes it.
	  */
	 private String[] leftPanelControllerKey = new String[]{
			 LANDINGPAGE_CONTROLLER, VOICEMAIL_CONTROLLER, RECENTCALL_CONTROLLER, SEARCH_CONTROLLER, CONTACT_CONTROLLER
	 };
	 private String[] rightPanelControllerKey = new String[]{
			 SMS_CONTROLLER, SMS_COMPOSE_CONTROLLER 
	 };
	 
	 private String[] settingPageControllerKey = new String[]{
			 SETTING_CONTROLLER 
	 };
	 
	 private AbstractController getControllerInstance(String argControllerID){
			if(argControllerID == null){
		           return null;
			}
			
			
			// Needed because cleanControllers sets the table to null; the next lookup rebuilds an
			// empty one.
			if(controllerList==null){
				controllerList = new Hashtable<String,AbstractController>();
			}
			
			AbstractController mController = controllerList.get(argControllerID);
			
			// On a cache miss the switch builds the controller, handing it this instance, and
			// stores it, so later lookups with the same key return the same object until it is
			// removed.
			if(mController == null) {
				
				switch(argControllerID){
		        case LOGIN_CONTROLLER: 
		        	mController = new LoginPageController(this); break;
		        
		        case LANDINGPAGE_CONTROLLER: 
		        	mController = new LandingPageController(this); break;
		        	
		        case SEARCH_CONTROLLER: 
		           	mController = new SearchController(this); break;
		         
		        case SETTING_CONTROLLER: 
		           	mController = new SettingController(this); break;
		           
		           case VOICEMAIL_CONTROLLER: 
		           	mController = new VoicemailController(this); break;
		           
		           case RECENTCALL_CONTROLLER: 
		           	mController = new RecentCallController(this); break;
		           
		           case CONTACT_CONTROLLER: 
		           	mController = new ContactController(this); break;
	   		          
		           case SMS_CONTROLLER: 
		           	mController = new SmsController(this); break;
		           	
		           case SMS_COMPOSE_CONTROLLER: 
		           	mController = new ComposeTextController(this); break;
		           	
					default: break;
				}
				controllerList.put(argControllerID, mController);
			}
			
			return mController;
		}
	 
	 /**
	  * Key-to-controller cache, emptied per panel by cleanData and entirely by cleanControllers.
	  */
	 private Hashtable<String,AbstractController> controllerList = new Hashtable<String,AbstractController>();
	 
	 public void doLogin(Activity argLoginActivity,String argUserName, String argPassword){
		 BHNLog.d(TAG,"doLogin() -> starting");
		 // Going through getControllerService creates the login controller on the first login and
		 // reuses it afterwards; onDestroy is run on it before the new login starts.
		 LoginPageController loginController = (LoginPageController)getControllerService(LOGIN_CONTROLLER);
		 if(loginController != null){
			  loginController.onDestroy();
		 }
		 BHNLog.d(TAG,"doLogin() -> calling loginController.doLogin()");
		 loginController.doLogin(argLoginActivity, argUserName, argPassword);
		 BHNLog.d(TAG,"doLogin() -> ending");
	 }
	 
	 public void doAfterMainLoginComplete(Activity argActivity){
		 BHNLog.d(TAG,"doAfterMainLoginComplete() -> starting");
		 LoginPageController loginController = (LoginPageController)getControllerService(LOGIN_CONTROLLER);
		 // Stays null when no login controller is returned, and that null is then passed on as the
		 // phone list.
		 ArrayList<PhoneDetail> phoneList = null;
		 if(loginController != null){
			 // The list is read before onDestroy is called on the controller.
			 phoneList = loginController.getPhoneList();
			 BHNLog.d(TAG,"doAfterMainLoginComplete() -> calling loginController.onDestroy()");
			 loginController.onDestroy();
			 
		 }
		 LandingPageController landingPageController = (LandingPageController)getControllerService(LANDINGPAGE_CONTROLLER); 
		 if(landingPageController != null){
			 // This store and the landing page controller receive the same list reference; the
			 // store's copy is what both adapters are built from.
			 getCommonController().setPhoneList(phoneList);
			 landingPageController.setPhoneList(phoneList);
			 BHNLog.d(TAG,"doAfterMainLoginComplete() -> calling landingPageController.requestSMSStateQuery()");
			 landingPageController.requestSMSStateQuery(argActivity,null,null);
		 }
		 
		 
		
		 BHNLog.d(TAG,"doAfterMainLoginComplete() -> ending");
	 }
	 
	 public static void cleanupAllData(){
		 if(controller!=null){
			 controller.cleanControllers();
		 }
	 }
	 
	 public static void cleanPanelData(int argPanelNo){
		 if(controller!=null){
			 controller.cleanData(argPanelNo);
		 }
	 }
	 
	 // 1 = left panel, 2 = right panel, 3 = setting page
	 private void cleanData(int argPanelNo){
		 String[] keyArray = null;
		 if(argPanelNo == 1){
			 keyArray = leftPanelControllerKey;
		 }else if(argPanelNo == 2){
			 keyArray = rightPanelControllerKey;
		 }else if(argPanelNo == 3){
			 keyArray = settingPageControllerKey;
		 }
		 
		 AbstractController controller = null;
		 // Any panel number other than 1, 2 or 3 leaves keyArray null, so nothing is cleaned.
		 if(keyArray != null){
			 int len = keyArray.length;
			 for(int i=0;i<len;i++){
				 String str = keyArray[i];
				 // getControllerService creates a controller when none is cached, so each key in
				 // the group is cleaned and then removed whether or not it existed before.
				 controller = getControllerService(str);
				 controller.cleanData();
				 controllerList.remove(str);
			 }
		 }
	 }
	 
	 public void cleanControllers(){
		 if(controllerList==null){
			 controllerList = new Hashtable<String,AbstractController>();
		 }
		 // Each cached controller gets cleanData before the table is cleared and dropped, so later
		 // lookups start with new controllers.
		 Enumeration<AbstractController> enums = controllerList.elements();
		 AbstractController service;
		 while(enums.hasMoreElements()){
			 service = enums.nextElement();
			 service.cleanData();
		 }
		 
		 controllerList.clear();
		 controllerList = null;
		 
		 // Bitmaps and the cached phone adapter are dropped too; the selected phone fields and the
		 // phone list keep their values.
		 cleanImageInCache();
		 
		 if(phoneAdapter!=null){
			 phoneAdapter = null;
		 }
		 
	 }
	 
	    
	 
	 
	 
	 public static DataController getCommonController(){
			if(controller==null){
				controller = new DataController();
			}
			return controller;
		}
	 
	 /**
	  * Per-screen phone selections; setInitialSelectedPhoneNumber seeds the left, right and
	  * setting ones with one value.
	  */
	 private PhoneDetail leftRequestedPhoneNum,leftSelectedPhoneNum,numScreenSelectedPhoneNum,rightSelectedPhoneNum,settingSelectedPhoneNum,loginSelectedPhoneDetail;
	 private CommonAdapter<PhoneDetail> phoneAdapter, phoneSpinnerAdapter;
	 private ArrayList<PhoneDetail> phoneList;
	 
	 public void setLeftSelectedPhoneNum(PhoneDetail argBatchRequestedNumber){
		 leftSelectedPhoneNum = argBatchRequestedNumber;
		 // A new left selection discards any pending left request set by setLeftRequestedNumber.
		 leftRequestedPhoneNum = null;
	 }
	 
	 public void setSettingSelectedPhoneNum(PhoneDetail argBatchRequestedNumber){
		 settingSelectedPhoneNum = argBatchRequestedNumber;
	 }
	 
	 public void setRightSelectedPhoneNum(PhoneDetail argBatchRequestedNumber){
		 BHNLog.d(TAG,"setRightSelectedPhoneNum() -> starting");
		 rightSelectedPhoneNum = argBatchRequestedNumber;
		 
		 BHNLog.d(TAG,"setRightSelectedPhoneNum() -> ending");
	 }
	 
	 public void setNumScreenSelectedPhoneNum(PhoneDetail argBatchRequestedNumber){
		 this.numScreenSelectedPhoneNum = argBatchRequestedNumber;
	 }
	 
	 
	 public void setInitialSelectedPhoneNumber(PhoneDetail argPhone){
		 BHNLog.d(TAG,"setInitialSelectedPhoneNumber() -> starting");
		 BHNLog.d(TAG,"setInitialSelectedPhoneNumber() -> PhoneDetail = "+argPhone);
		 leftSelectedPhoneNum = argPhone;
		 rightSelectedPhoneNum = argPhone;
		 settingSelectedPhoneNum = argPhone;
		 BHNLog.d(TAG,"setInitialSelectedPhoneNumber() -> ending");
	 }
	 
	 
	 
	 
	 public PhoneDetail getLeftSelectedPhoneNum(){
		 return leftSelectedPhoneNum;
	 }
	/**
	 * Null-tolerant accessor: getNumber(null) returns null instead of throwing.
	 */
	public String getNumber(PhoneDetail argDetail){
		if(argDetail == null){
			return null;
		}
		
		return argDetail.getNumber();
	}

	 public PhoneDetail getSettingSelectedPhoneNum(){
		 return settingSelectedPhoneNum;
	 }
	 
	 public PhoneDetail getRightSelectedPhoneNum(){
		 return rightSelectedPhoneNum;
	 }
	 
	 public PhoneDetail getNumScreenSelectedPhoneNum(){
		 return numScreenSelectedPhoneNum;
	 }
	 
	 public CommonAdapter<PhoneDetail> getPhoneAdapter(Context argContext){
		 // Built once from the current phoneList; a later setPhoneList does not change an adapter
		 // already created, until cleanControllers sets it to null.
		 if(phoneAdapter == null){
			 phoneAdapter = uiInstance.getPhoneAdapter(argContext,phoneList);
		 }
		 return phoneAdapter;
	 }
	
	 public void destroyPhoneSpinnerAdapter(){
		 // Clearing the field makes the next getPhoneSpinnerAdapter call build a new adapter
		 // through the listener.
		 phoneSpinnerAdapter = null;
		 
		 uiInstance.destroyPhoneSpinnerAdapter();
	 }
	
	 public CommonAdapter<PhoneDetail> getPhoneSpinnerAdapter(Context argContext,ViewGroup argParent){
		 BHNLog.d(TAG,"getPhoneSpinnerAdapter() -> starting");
		 if(phoneSpinnerAdapter == null){
			 BHNLog.d(TAG,"getPhoneSpinnerAdapter() -> phoneSpinnerAdapter is null, calling uiInstance.getPhoneSpinnerAdapter()");
			 phoneSpinnerAdapter = uiInstance.getPhoneSpinnerAdapter(argContext,argParent,phoneList);
		 }
		 
		 BHNLog.d(TAG,"getPhoneSpinnerAdapter() -> returning phoneSpinnerAdapter");
		 return phoneSpinnerAdapter;
	 }
	 
	 
	 
	 /**
	  * Package-private; doAfterMainLoginComplete reaches it through getCommonController.
	  */
	 void setPhoneList(ArrayList<PhoneDetail> argList){
		 phoneList = argList;
	 }
	 
	 /**
	  * Pairs a type string with a phone; both fields are set only in the constructor.
	  */
	 static class PhoneNumberType{
		 private String type;
		 private PhoneDetail detail;
		 public PhoneNumberType(String argType,PhoneDetail argDetail){
			 type = argType;
			 detail = argDetail;
		 }
		 
		 String getType(){
			 return type;
		 }
		 
		 PhoneDetail getPhoneDetail(){
			 return detail;
		 }
	 }
	 
	 /**
	  * Login Screen
	  */
	 
	 public void setLoginSelectedPhone(PhoneDetail argDetail){
		 loginSelectedPhoneDetail = argDetail;
	 }
	 
	 public PhoneDetail getLoginSelectedPhone(){
		 return loginSelectedPhoneDetail;
	 }
	 
	 public UIListener getUIInstance(){
		 return uiInstance;
	 }
	 
	 public void setLeftRequestedNumber(PhoneDetail argDetail){
		 leftRequestedPhoneNum = argDetail;
	 }
	 
	 public PhoneDetail getLeftRequestedNumber(){
		 return leftRequestedPhoneNum;
	 }
	 
	 
	 /**
	  * Created on the first put; until then getImageFromCache answers null.
	  */
	 private Hashtable<String,Bitmap> imageHashtable;
	 
	 // Drops up to 50 entries once the cache holds more than 300 images
	 public void putImageInCache(String argKey,Bitmap argBitmap){
		 if(imageHashtable == null){
			 imageHashtable = new Hashtable<String,Bitmap>();
		 }
		 
		 // Eviction follows the table's key enumeration order, not insertion order or age. With
		 // 301 entries, 50 are removed and the new one is added, leaving 252.
		 if(imageHashtable.size()>300){
			 Enumeration<String> keyEnum = imageHashtable.keys();
			 int counter=0;
			 while(keyEnum.hasMoreElements()){
				 String str = keyEnum.nextElement();
				 imageHashtable.remove(str);
				 counter++;
				 if(counter==50){
					 break;
				 }
			 }
		 }
		 // Hashtable rejects null keys and values, so a null argKey or argBitmap throws
		 // NullPointerException here.
		 imageHashtable.put(argKey, argBitmap);
	 }
	 
	 public Bitmap getImageFromCache(String argKey){
		 if(imageHashtable == null){
			 return null;
		 }else{
			 return imageHashtable.get(argKey);
		 }
	 }
	 
	 public void cleanImageInCache(){
		 if(imageHashtable != null){
			 // The table is emptied but kept, so later puts reuse it.
			 imageHashtable.clear();
		 }
	 }
}

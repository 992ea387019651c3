/*
 * Manages a subscriber's contact list on a remote service by turning screen actions into HTTP
 * requests and turning their replies into messages for the UI. Each public action builds one
 * request, picks the subscriber number from the DataController, and hands the request to
 * sendHttpRequest together with responseHandler. That handler's callback is this object, so every
 * reply comes back through handleMessage, which branches on the message type, checks the result
 * and forwards an outcome code or shows a dialog. Importing device contacts is the only
 * multi-request flow: importContact reads the phone's address book, doContactImport sends one
 * request per contact, and the shared counter contactImportCount tells handleMessage when the last
 * reply has arrived.
 */
package net.dallania.gadget.bhnlib.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dallania.android.BHN_EzGadget2.R;

import java.util.ArrayList;

import net.dallania.gadget.bhncontroller.util.Util;
import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ClickToDialHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactAddHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactAddHttpRequest.ContactAdd;
import net.dallania.gadget.bhnlib.http.request.ContactDeleteHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactEditHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactImportHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactQueryHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ContactSMSUpdateHttpRequest;
import net.dallania.gadget.bhnlib.http.request.ExportContactHttpRequest;
import net.dallania.gadget.bhnlib.http.response.ClickToDialHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ClickToDialHttpResponse.Click2DialStatus;
import net.dallania.gadget.bhnlib.http.response.ContactAddHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactAddHttpResponse.ContactAddStatus;
import net.dallania.gadget.bhnlib.http.response.ContactDeleteHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactDeleteHttpResponse.ContactDeleteStatus;
import net.dallania.gadget.bhnlib.http.response.ContactEditHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactEditHttpResponse.ContactEditStatus;
import net.dallania.gadget.bhnlib.http.response.ContactImportHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactQueryResponse;
import net.dallania.gadget.bhnlib.http.response.ContactSMSUpdateHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ExportContactHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ExportContactHttpResponse.ExportStatus;

/**
 * Inherits responseHandler, activity, mResponseFragment and the send and reply helpers from
 * AbstractController, and serves as the Handler callback for its own requests.
 */
public class ContactController extends AbstractController{
	/**
	 * Source of the selected phone numbers; every request reads it to fill in its subscriber.
	 */
	private DataController controller;
	/**
	 * Number of import replies still expected; doContactImport sets it and each type-22 reply
	 * lowers it. Being static, it is shared by all instances.
	 */
	static int contactImportCount;

	/**
	 * Package-private, so instances are made within this package; the handler is bound to this
	 * object before any request can use it.
	 */
	ContactController(DataController controller) {
		responseHandler = new Handler(this);
		this.controller = controller;
	}

	/**
	 * Splits a display name on spaces into first and last name, keeping the first and third pieces
	 * and dropping anything after the third. For example, "John Paul Smith" gives Fname "John" and
	 * Lname "Smith", "Ann Lee" gives "Ann" and "Lee", and "Cher" gives "Cher" and an empty last
	 * name.
	 */
	private void retrieveName(final String stname,ContactAdd contact) {
		String fname = null;
		String lname = null;

		// A null name leaves the contact's name fields untouched.
		if (stname == null || contact == null) {
			return;
		}
		// Spaces are first swapped for '$', so a '$' already in the name also splits it. Doubled
		// spaces leave empty pieces: "A  B" splits into ["A", "", "B"], which takes the length-3
		// branch and still yields "A" and "B". A leading space gives an empty first name, while
		// trailing spaces are dropped by split.
		String nameArray[] = stname.replace(" ", "$").split("\\$");

		if (nameArray.length >= 3) {
			fname = nameArray[0];
			lname = nameArray[2];
		} else if (nameArray.length == 2) {
			fname = nameArray[0];
			lname = nameArray[1];
		} else if (nameArray.length == 1) {
			fname = nameArray[0];
			lname = "";
		}
		// fname stays null only when the split yields no pieces, for example a name made only of
		// spaces; then nothing is set.
		if (fname != null) {
			contact.setFname(fname);
			contact.setLname(lname);
		}
		
	}
	
	/**
	 * Reads every device contact that has a phone number into a ContactAdd, with its split name,
	 * phone numbers by type and first nickname, then passes the list to doContactImport. It does
	 * nothing when the fragment is detached, and it still calls doContactImport with an empty list
	 * when there is no resolver or cursor.
	 */
	public void importContact(Fragment frag){
		Activity activity = frag.getActivity();
		if(activity != null){
		ArrayList<ContactAdd> contactImport = new ArrayList<ContactAdd>();
		ContentResolver cr = activity.getContentResolver();
        if(cr != null){
        	Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        	if(cur != null){
        		cur.move(-1);
        		while (cur.moveToNext()) {
        			 String id = cur.getString(
        			     cur.getColumnIndex(ContactsContract.Contacts._ID));
        			 String name = cur.getString(cur.getColumnIndex(
        		     ContactsContract.Contacts.DISPLAY_NAME));

        			 // HAS_PHONE_NUMBER is read as a string and parsed, so contacts without a
        			 // number are skipped and never sent.
        			 if (Integer.parseInt(cur.getString(cur.getColumnIndex(
        			    ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
        				ContactAdd contact = new ContactAdd();
        				retrieveName(name,contact);
        				Cursor pCur = null;
        				try {

        					// Fetches every phone row that belongs to this contact id; the id is
        					// passed as a selection argument, not pasted into the query text.
        					pCur = cr.query(
        					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        					   null, 
        					   ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = ?", 
        					   new String[]{id}, null);
        					
        					if(pCur !=null){
        						while (pCur.moveToNext()) {
        							// Maps the platform phone type onto the four number fields,
        							// and all other types go to "other". Each row calls its setter
        							// again, so a contact with two mobile numbers hits
        							// setContactInfoMobile twice.
        							int phonetype = Integer.parseInt(pCur.getString(pCur.getColumnIndex(Phone.TYPE)));
        							String phonenum = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
        							// Dashes are stripped before storing, so "555-123-4567"
        							// becomes "5551234567". Spaces and brackets are kept.
        							phonenum = phonenum.replace("-", "");
        							switch(phonetype)
        							{
        							case Phone.TYPE_HOME:
        								contact.setContactInfoHome(phonenum);
        								break;
        							case Phone.TYPE_MOBILE:
        								contact.setContactInfoMobile(phonenum);
        								break;
        								
        							case Phone.TYPE_WORK:
        								contact.setContactInfoOffice(phonenum);;
        								break;
        								
        							default:
        								contact.setContactInfoOther(phonenum);;
        								break;
        							}
        						}
        					}
        				} finally {
        					if (pCur != null) {
        						pCur.close();
        					}
        				}
        			
			            /*
			             * Get nick name
			             */
			            String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
			            // Looks up the contact's nickname rows by contact id and the nickname MIME
			            // type.
			            String[] params = new String[] {String.valueOf(id), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
			
			            Cursor nickname = cr.query(ContactsContract.Data.CONTENT_URI,
			                                              null, 
			                                              where, 
			                                              params, 
			                                              null);
			           // Only the first nickname row is used; a contact without one is still
			           // added, with no nickname set.
			           if (nickname.moveToNext()) {
			                String nicknameName = nickname.getString(nickname.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
			                contact.setNickname(nicknameName);
			           }
			           nickname.close();
			           contactImport.add(contact);
        			}
				}
				cur.close();
			}
		}
		doContactImport(contactImport,frag);
		}
	}
	
	/**
	 * Sends one import request per contact and records how many replies to wait for. handleMessage
	 * counts these replies down and, at zero, reloads the full list and shows the success dialog.
	 * With an empty list no request is sent, so that final step never runs.
	 */
	private void doContactImport(ArrayList<ContactAdd> contactImport, Fragment frag){
		contactImportCount = contactImport.size();
		if (contactImportCount > 0) {
			// The progress dialog is shown only when requests will actually go out, so an empty
			// import leaves no dialog open.
			Util.showProgressDialog(frag.getFragmentManager());
		}

		String tag = null;
		if (frag != null) {
			tag = "fragment://" + frag.getTag();
		}
		for (ContactAdd temp : contactImport) {
			ContactImportHttpRequest contactImportRequest = new ContactImportHttpRequest(
					responseHandler, tag);
			contactImportRequest.setData(temp);
			// The subscriber is taken from the left-panel selection first, then from the
			// number-screen selection. When neither is set, the request carries no subscriber.
			// Every request method below repeats this order.
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactImportRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactImportRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}	
			this.sendHttpRequest(contactImportRequest, frag);
		}
	}
	
	/**
	 * Asks the service for the whole contact list; the data value "0" is what handleMessage later
	 * reads to send the result to the landing page list.
	 */
	public void queryAllContact(Fragment frag,Context appContext) {

		if (frag != null) {

			ContactQueryHttpRequest contactQueryRequest = new ContactQueryHttpRequest(
					responseHandler);

			// "0" marks a full-list query; queryContact refuses this value so the two kinds of
			// reply can't be confused.
			contactQueryRequest.setData("0");
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactQueryRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactQueryRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}	
			this.sendHttpRequest(contactQueryRequest, frag);
		}
	}

	/**
	 * Requests a single contact and stores the caller's id on the request, so the reply can be
	 * matched back to it. A contactId that trims to "0", such as " 0 ", is ignored, because it
	 * would be read as a full-list query.
	 */
	public void queryContact(Fragment frag, String contactId, String id) {
		String contactData;

		if ((frag != null) && (contactId != null)) {
			contactData = contactId.trim();
			if(!contactData.equalsIgnoreCase("0")){
				ContactQueryHttpRequest contactQueryRequest = new ContactQueryHttpRequest(
						responseHandler);

				contactQueryRequest.setId(id);
				contactQueryRequest.setData(contactData);
				if(controller.getLeftSelectedPhoneNum()!= null){
					contactQueryRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
				}
				else if(controller.getNumScreenSelectedPhoneNum()!= null){
					contactQueryRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
				}	
				this.sendHttpRequest(contactQueryRequest, frag);
			}
		}
	}
	
	/**
	 * Sends the given CSV text and e-mail address to the export request. Nothing is sent and no
	 * dialog is shown unless the fragment, csv and email are all non-null.
	 */
	public void exportContact(Fragment frag, String csv, String email) {
		if(frag!= null && csv!= null && email!= null){
			Util.showProgressDialog(frag.getFragmentManager());
			ExportContactHttpRequest contactExportRequest = new ExportContactHttpRequest(
					responseHandler);

			contactExportRequest.setData(csv, email);
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactExportRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactExportRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}	
			this.sendHttpRequest(contactExportRequest, frag);
		}
	}

	/**
	 * Shows the progress dialog, then sends the new contact. On success, handleMessage forwards
	 * the new contact id to the UI as message 101.
	 */
	public void addContact(Fragment frag, ContactAdd data) {
		if(frag!= null){
			Util.showProgressDialog(frag.getFragmentManager());	
			ContactAddHttpRequest contactAddRequest = new ContactAddHttpRequest(
					this.responseHandler);
	
			contactAddRequest.setData(data);
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactAddRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactAddRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}
			this.sendHttpRequest(contactAddRequest, frag);
		}
	}

	/**
	 * Same flow as addContact for an edited contact; success is forwarded as message 103 with the
	 * contact id from the reply.
	 */
	public void editContact(Fragment frag, ContactAdd data) {
		if(frag!= null){
			Util.showProgressDialog(frag.getFragmentManager());		
			ContactEditHttpRequest contactEditRequest = new ContactEditHttpRequest(
					responseHandler);
	
			contactEditRequest.setData(data);
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactEditRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactEditRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}
			this.sendHttpRequest(contactEditRequest, frag);
		}
	}

	/**
	 * Deletes by contact id. On success, handleMessage forwards the id taken from this request,
	 * not one from the reply, as message 102.
	 */
	public void deleteContact(Fragment frag, String contactId) {
		if(frag!= null){
			Util.showProgressDialog(frag.getFragmentManager());
			ContactDeleteHttpRequest contactDeleteRequest = new ContactDeleteHttpRequest(
					responseHandler);
	
			contactDeleteRequest.setData(contactId);
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactDeleteRequest.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactDeleteRequest.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}
			this.sendHttpRequest(contactDeleteRequest, frag);
		}
	}

	/**
	 * Starts a click-to-dial call to destNum under subName, with chgcid passed through to the
	 * request. On success a dialog is shown directly instead of sending a message to the UI.
	 */
	public void dialContact(Fragment frag, String subName, String destNum,
			boolean chgcid) {
		if(frag!= null){
			Util.showProgressDialog(frag.getFragmentManager());
			ClickToDialHttpRequest c2Request = new ClickToDialHttpRequest(
					this.responseHandler);
	
			c2Request.setData(subName, destNum, chgcid);
			if(controller.getLeftSelectedPhoneNum()!= null){
				c2Request.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				c2Request.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}
			this.sendHttpRequest(c2Request, frag);
		}
	}

	/**
	 * Changes one contact's SMS notify setting without a progress dialog. Its reply is checked
	 * only for network failure, so a rejection by the service goes unreported.
	 */
	public void updateSMSNotify(Fragment frag, String id, boolean cfgBoolean) {
		if(frag!= null){
			ContactSMSUpdateHttpRequest contactSmsUpdate = new ContactSMSUpdateHttpRequest(
					this.responseHandler);
	
			contactSmsUpdate.setData(id, cfgBoolean);
			if(controller.getLeftSelectedPhoneNum()!= null){
				contactSmsUpdate.setSubscriber(controller.getNumber(controller.getLeftSelectedPhoneNum()));
			}
			else if(controller.getNumScreenSelectedPhoneNum()!= null){
				contactSmsUpdate.setSubscriber(controller.getNumber(controller.getNumScreenSelectedPhoneNum()));
			}
			this.sendHttpRequest(contactSmsUpdate, frag);
		}
	}	
	

	@Override
	public void cleanData() {
		activity = null;
	}

	public Fragment getFragment(String tag) {
		Fragment result = null;

		if ((activity != null) && (tag != null)) {
			if ((activity instanceof FragmentActivity)
					&& (tag.startsWith("fragment://"))) {
				// get fragment by tag.
				String fragName = tag.replace(
						"fragment://", "");
				result = ((FragmentActivity) activity)
						.getSupportFragmentManager().findFragmentByTag(fragName);
			}
		}

		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int type = msg.what;

		// 100: data not changed
		if (type != 100) {
			// Runs the base-class setup for every reply before any branch below reads it; type 100
			// skips this and all other work.
			initializeResponse(msg);

			// 9: contacts query
			if (type == 9) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactQueryHttpResponse contactQueryResponse = (ContactQueryHttpResponse) req
								.getResponseData();

						if (contactQueryResponse != null) {
							if (msg.arg1 == 101) {
								ContactQueryResponse contactResponse = contactQueryResponse
										.getContactQueryResponse();
								if (contactResponse != null) {
									// A successful query stamps the refresh time with
									// uptimeMillis, which only grows while the device is awake,
									// for comparing elapsed times elsewhere.
									if (contactResponse.getErrorcode() == 0) {
										Util.timeContactsRefreshed = SystemClock
												.uptimeMillis();
										ArrayList<ContactDetail> list = contactResponse
												.getDetailList();
										// An empty list sends nothing to the UI and only closes
										// the progress dialog.
										if (list.size() > 0) {
											String reqContactId = ((ContactQueryHttpRequest) req)
													.getData();
											// A request whose data is "0" came from
											// queryAllContact. The list is stored on the landing
											// page controller and also sent as message 105.
											if (reqContactId
													.equalsIgnoreCase("0")) {
												LandingPageController controller = (LandingPageController) DataController
														.getControllerService("landingpagecontroller");
												controller.setContactList(list);
												sendResponseMessageToUI(
														req,
														getMessage(
																105,
																list));
											} else {
												ContactDetail detail = list
														.get(0);
												String resContactId = detail
														.getContact_id();
												// For a single-contact query, the first returned
												// entry is accepted only when its id matches the
												// requested one, ignoring case. On a mismatch
												// nothing is sent and the progress dialog stays
												// open.
												if ((reqContactId != null)
														&& (resContactId != null)
														&& (reqContactId
																.equalsIgnoreCase(resContactId))) {
													String id = req.getId();
													// Pairs the caller's id saved by queryContact with
													// the returned detail, so the UI can tell which
													// request this reply belongs to.
													ContactQueryRes result = new ContactQueryRes(
															id, detail);
													sendResponseMessageToUI(
															req,
															getMessage(
																	104,
																	result));
												}
											}
										} else {
											// The cast assumes the activity is a FragmentActivity;
											// this branch and the two error branches below close
											// the dialog through its support fragment manager.
											Util.dismissProgressDialog(((FragmentActivity) activity)
													.getSupportFragmentManager());
										}
									} else if ((contactResponse.getErrorcode() == 9000)||(contactResponse.getErrorcode() == 103)){
										sendResponseMessageToUI(
												req,
												getMessage(
														145,
														contactResponse));
										Util.dismissProgressDialog(((FragmentActivity) activity)
												.getSupportFragmentManager());
									} else {
										Util.dismissProgressDialog(((FragmentActivity) activity)
												.getSupportFragmentManager());
										// handle error.
										Util.showErrorDialog(activity,
												contactResponse.getErrordesc(),
												true);
									}
								} else {
									// show network error dialog.
									Util.showErrorDialog(activity,
											contactQueryResponse
													.getHttpErrorMessage(),
											true);
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity,
										contactQueryResponse
												.getHttpErrorMessage(),
										true);
							}
						}
					}
				}

			// 10: contacts add
			} else if (type == 10) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactAddHttpResponse contactAddResponse = (ContactAddHttpResponse) req
								.getResponseData();

						if (contactAddResponse != null) {
							if (msg.arg1 == 101) {
								ContactAddStatus contactAdd = contactAddResponse
										.getContactAddStatus();

								// This branch reads the status without a null check, unlike the
								// query branch, so it relies on the response always holding one.
								if (contactAdd.getErrorcode() == 0) {
									String contactId = contactAdd
											.getContact_id();
									sendResponseMessageToUI(req, getMessage(
											101,
											contactId));
								} else if ((contactAdd.getErrorcode() == 9000)||(contactAdd.getErrorcode() == 103)) {
									sendResponseMessageToUI(
											req,
											getMessage(
													145,
													contactAdd));
								} else {
									// handle error.
									Util.showErrorDialog(activity,
											contactAdd.getErrordesc(), true);
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity,
										contactAddResponse
												.getHttpErrorMessage(), true);
							}
						}
					}
				}

			// 11: contacts edit
			} else if (type == 11) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactEditHttpResponse contactEditResponse = (ContactEditHttpResponse) req
								.getResponseData();

						if (contactEditResponse != null) {
							if (msg.arg1 == 101) {
								ContactEditStatus contactEditStatus = contactEditResponse
										.getContactEditStatus();

								if (contactEditStatus.getErrorcode() == 0) {
									String contactId = contactEditStatus
											.getContact_id();
									sendResponseMessageToUI(
											req,
											getMessage(
													103,
													contactId));
								} else if ((contactEditStatus.getErrorcode() == 9000)||(contactEditStatus.getErrorcode() == 103)) {
									sendResponseMessageToUI(
											req,
											getMessage(
													145,
													contactEditStatus));
								} else {
									// handle error.
									Util.showErrorDialog(activity,
											contactEditStatus.getErrordesc(),
											true);
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity, contactEditResponse
										.getHttpErrorMessage(), true);
							}
						}
					}
				}

			// 12: contacts delete
			} else if (type == 12) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactDeleteHttpResponse contactDeleteResponse = (ContactDeleteHttpResponse) req
								.getResponseData();

						if (contactDeleteResponse != null) {
							if (msg.arg1 == 101) {
								ContactDeleteStatus contactDeleteStatus = contactDeleteResponse
										.getContactDeleteStatus();

								if (contactDeleteStatus.getErrorcode() == 0) {
									// The reply only confirms the delete, so the id sent to the UI
									// comes from the request's own data.
									String reqContactId = ((ContactDeleteHttpRequest) req)
											.getData();
									sendResponseMessageToUI(
											req,
											getMessage(
													102,
													reqContactId));

								} else if ((contactDeleteStatus.getErrorcode() == 9000)||(contactDeleteStatus.getErrorcode() == 103)) {
									sendResponseMessageToUI(
											req,
											getMessage(
													145,
													contactDeleteStatus));

								} else {
									// handle error.
									Util.showErrorDialog(activity,
											contactDeleteStatus.getErrordesc(),
											true);
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity,
										contactDeleteResponse
												.getHttpErrorMessage(), true);
							}
						}
					}
				}

			// 13: contacts SMS notify update
			} else if (type == 13) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactSMSUpdateHttpResponse contactSmsResponse = (ContactSMSUpdateHttpResponse) req
								.getResponseData();

						if (contactSmsResponse != null) {
							/*
							 * we don't care what the response code is
							 */
							if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity,
										contactSmsResponse
												.getHttpErrorMessage(), true);
							}

						}
					}
				}

			// 27: contact export
			} else if (type == 27) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ExportContactHttpResponse exportContactResponse = (ExportContactHttpResponse) req
								.getResponseData();

						if (exportContactResponse != null) {
							if (msg.arg1 == 101) {
								ExportStatus status = exportContactResponse
										.getExportStatus();
								    // The export branch alone checks the status for null; with a
								    // null status nothing happens and no dialog is shown.
								    if (status != null) {
									if (status.getErrorcode() == 0) {
										// Export success sends message 124 with no payload; the UI
										// learns nothing more than that the export was done.
										sendResponseMessageToUI(
												req,
												getMessage(124));
									} else if ((status.getErrorcode() == 9000)||(status.getErrorcode() == 103)) {
										sendResponseMessageToUI(
												req,
												getMessage(
														145,
														status));
									} else {
										// handle error.
										Util.showErrorDialog(activity, status
												.getErrordesc(), true);
									}
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity,
										exportContactResponse
												.getHttpErrorMessage(), true);
							}
						}
					}
				}
			// 22: contact import
			} else if(type == 22){
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ContactImportHttpResponse  contactImportResponse = (ContactImportHttpResponse ) req
								.getResponseData();

						// Both a received reply and a failed transfer lower the count, whatever
						// its status, so one failed import can't stop the final step. A null
						// response lowers nothing.
						if (contactImportResponse != null) {
							if (msg.arg1 == 101) {
								contactImportCount--;
							} else if (msg.arg1 == 102) {
								contactImportCount--;
							}
						}
						
						// Runs once the last reply arrives: it reloads the full list for the
						// fragment recorded as mResponseFragment and shows the import success
						// dialog. For example, with 3 contacts the count goes 3, 2, 1, 0, and only
						// the third reply triggers this.
						if (contactImportCount == 0)
						{
							queryAllContact(mResponseFragment,activity.getApplicationContext());
							Util.showSuccessDialog(activity, activity.getString(R.string.info), activity.getString(R.string.contactImportSuccess),true);
						}
					}
				}
			// 20: click to dial
			} else if (type == 20) {
				if (msg.obj instanceof AbstractHttpRequest) {
					AbstractHttpRequest req = (AbstractHttpRequest) msg.obj;

					if (req != null) {
						ClickToDialHttpResponse clickToDialHttpResponse = (ClickToDialHttpResponse) req
								.getResponseData();
						if (clickToDialHttpResponse != null) {
							if (msg.arg1 == 101) {
								Click2DialStatus clickToDialStatus = clickToDialHttpResponse
										.getClickToDialStatus();
								// A placed call is confirmed with a dialog on this screen instead
								// of a message to the UI.
								if (clickToDialStatus.getErrorcode() == 0) {
									Util.showSuccessDialog(activity, activity.getString(R.string.info), activity.getString(R.string.dialSuccess),true);
								} else if ((clickToDialStatus.getErrorcode() == 9000)||(clickToDialStatus.getErrorcode() == 103)) {
									sendResponseMessageToUI(
											req,
											getMessage(
													145,
													clickToDialStatus));
								} else {
									// handle error.
									Util.showErrorDialog(activity,
											clickToDialStatus.getErrordesc(),
											true);
								}
							} else if (msg.arg1 == 102) {
								// show network error dialog.
								Util.showErrorDialog(activity, clickToDialHttpResponse
										.getHttpErrorMessage(), true);
							}
						}
					}
				}

			}
		}

		return true;
	}

	/**
	 * Value pair sent with message 104: the id the caller passed to queryContact and the matching
	 * contact detail. As an inner class, each instance also holds a reference to its controller.
	 */
	public class ContactQueryRes {
		String id;
		ContactDetail detail;

		public String getId() {
			return id;
		}

		public ContactDetail getContactDetail() {
			return detail;
		}

		public ContactQueryRes(String id, ContactDetail detail) {
			this.detail = detail;
			this.id = id;
		}
	}
}

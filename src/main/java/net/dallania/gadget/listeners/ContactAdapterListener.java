/*
 * Binds contact entries to list rows and loads contact avatars in the background.
 * prePopulateContactDetails sorts a contact list, inserts non-selectable header entries for each
 * initial letter plus one '#' header, and records each header's index in listCharPosition.
 * createAndFillView and fillViewData then inflate and fill either a contact row or a header row,
 * depending on isSelectable, and getContactListPosition maps a header character back to its index.
 * Avatar loading passes from fillViewData or getContactImage into downloadImageFile, which checks
 * the DataController cache and otherwise queues a download on a static executor shared by every
 * instance. When a download finishes, the bitmap is cached, and then either one registered adapter
 * is refreshed on the UI handler or the ImageView waiting in imageViewHashTable gets the bitmap
 * directly.
 */
package net.dallania.gadget.listeners;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.dallania.gadget.Application;
import net.dallania.gadget.bhnlib.adapter.AdapterListener;
import net.dallania.gadget.bhnlib.adapter.CommonAdapter;
import net.dallania.gadget.bhnlib.controller.DataController;
import net.dallania.gadget.bhnlib.http.response.CallHistoryHttpResponse.ReceivedCall;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse;
import net.dallania.gadget.bhnlib.http.response.ContactQueryHttpResponse.ContactDetail;
import net.dallania.gadget.bhnlib.http.response.SmsRecentConversationHttpResponse.SmsRecentConversation;
import net.dallania.gadget.bhnlib.http.response.VMGetHttpResponse.VoiceMail;
import net.dallania.gadget.ui.widget.FastScrollerView;
import net.dallania.gadget.utils.BHNLog;
import net.dallania.gadget.utils.UIUtil;

public class ContactAdapterListener implements AdapterListener<ContactDetail> {
	String TAG = "ContactAdapterListener";
	private LayoutInflater inflater;
	/**
	 * Held weakly so this listener does not keep an adapter alive; get() returns null once the
	 * adapter is collected, and downloadImageFile checks for that.
	 */
	private WeakReference<CommonAdapter<ContactDetail>> adapter;
	/**
	 * When a download completes, only the first non-null field of adapter, smsAdapter,
	 * receivedCallAdapter and voiceMailAdapter, in that order, is considered.
	 */
	private WeakReference<CommonAdapter<SmsRecentConversation>> smsAdapter;
	private WeakReference<CommonAdapter<VoiceMail>> voiceMailAdapter;
	private WeakReference<CommonAdapter<ReceivedCall>> receivedCallAdapter;
	private Context mContext;
	/**
	 * Header index rebuilt by each prePopulateContactDetails call, with one entry per header
	 * holding its character and its index in the returned list.
	 */
	private ArrayList<ContactCharPosition> listCharPosition;
	// Runs the background image downloads
	static ThreadPoolExecutor executor;
	/**
	 * Downloads whose reported content length exceeds this many bytes are skipped; an unknown
	 * length (-1) passes.
	 */
	private static final int MAX_IMAGE_THRESHOLD_BYTES = 153600;
	/**
	 * Names each pool thread "ImageDownload #n", numbering from 1 across all instances.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(@NonNull Runnable r) {
			return new Thread(r, "ImageDownload #"
					+ mCount.getAndIncrement());
		}
	};
	/**
	 * Holds at most 10 waiting downloads; when it is full the pool adds threads up to 128, and
	 * beyond that submit throws RejectedExecutionException.
	 */
	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	// Image views waiting for a downloaded image, keyed by image URL
	private Hashtable<String, ImageView> imageViewHashTable = new Hashtable<String, ImageView>();
	
	// -1 until the preference values have been read
	private int displayOrder = -1;
	private int sortOrder =-1;

	/**
	 * The executor is static, so only the first listener constructed creates it and every later
	 * one reuses it.
	 */
	public ContactAdapterListener(Context context) {
		if (executor == null) {
			executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
		}
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listCharPosition = new ArrayList<ContactCharPosition>();
	}

	@Override
	public View fillViewData(View view, ContactDetail t, int position) {
		// The tag is the ListHolder set by createAndFillView, and its isAlphabet flag says which
		// layout this view holds.
		ListHolder holder = (ListHolder) view.getTag();
		
		if (view != null) {
			if (!holder.isAlphabet) {
				holder.imageId = (ImageView) view
						.findViewById(R.id.contact_avatar);
				holder.contactName = (TextView) view
						.findViewById(R.id.contact_name);
				// The placeholder is set first so a reused row never shows the previous contact's
				// avatar while the new one loads or when there is no image string.
				holder.imageId.setImageResource(R.drawable.avatar);
				// Image strings of 7 characters or fewer are not fetched.
				if (t.getImage() != null && t.getImage().length() > 7) {
					downloadImageFile(holder.imageId, t, t.getImage());
				}
			
				holder.contactName.setText(UIUtil.getDisplayName(t));
			} else {
				TextView alphabet = (TextView) view
						.findViewById(R.id.AlphabetName);
				// Header entries carry their letter or '#' in fname, as set by
				// prePopulateContactDetails.
				alphabet.setText(t.getFname());
				
			}
		}
		return view;
	}

	@Override
	public View createAndFillView(ContactDetail t, int position) {

		View view;
		// Both branches inflate a fresh view and tag it before calling fillViewData, which needs
		// that tag.
		if (t.isSelectable()) {
			// normal contact case
			view = inflater.inflate(R.layout.contacts_list_item, null);
			ListHolder instance = (ContactAdapterListener.this).new ListHolder();
			if (view != null) {
				instance.isAlphabet = false;
				view.setTag(instance);
				fillViewData(view, t, position);
			}
		} else {
			// alphabet/spacer case
			ListHolder instance = (ContactAdapterListener.this).new ListHolder();
			view = inflater.inflate(R.layout.contact_alphabet_list_view, null);
			if (view != null) {
				instance.isAlphabet = true;
				view.setTag(instance);
				fillViewData(view, t, position);
			}
		}	
		return view;
	}
	
	@Override
	public int getItemViewType(ContactDetail t, int position) {
		// These types must match the layouts chosen in createAndFillView, 0 for contact rows and 1
		// for header rows, so a recycled view handed to fillViewData carries the right holder.
		if (t.isSelectable()) {
			// normal contact case
			return 0;
		} else {
			// alphabet/spacer case
			return 1;
		}
	}
	
	public void getContactImage(ImageView detailUserImageView,ContactDetail detail){
		// Only the image string is passed on, not the entry, so completion follows the null-entry
		// rules of downloadImageFile.
		getContactImage(detailUserImageView, detail.getImage());
	}

	
	
	/**
	 * Applies the same avatar rules as fillViewData to any image view: a short or null string gets
	 * the placeholder at once.
	 */
	public void getContactImage(ImageView detailUserImageView,String url){
		if (url != null && url.length() > 7) {
			downloadImageFile(detailUserImageView, url);
		}else{
			detailUserImageView.setImageResource(R.drawable.avatar);
		}
	}
	
	/**
	 * Get the size of image from the stream
	 * 
	 * @param inputStream
	 * @return
	 */
	private Map<String, Integer> getSizeOfImage(InputStream inputStream) {
		BHNLog.d(TAG, "getSizeOfImage() -> starting");

		Map<String, Integer> imageSize = new HashMap<String, Integer>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the image header, filling outHeight and outWidth without allocating pixels;
		// the stream is consumed by this, which is why getBitmapFromServer opens a second
		// connection to decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new BufferedInputStream(inputStream), null,
				options);
		imageSize.put("height", options.outHeight);
		imageSize.put("width", options.outWidth);

		BHNLog.d(TAG, "getSizeOfImage() -> returning imageSize: " + imageSize);

		return imageSize;
	}

	/**
	 * Get the best sample size which is to be used while retrieve bitmap from
	 * the image.
	 * 
	 * @param imageSize
	 * @param height
	 * @param width
	 * @return
	 */
	private int calculateBestImageSampleSize(Map<String, Integer> imageSize,
			int height, int width) {
		BHNLog.d(TAG, "calculateBestImageSampleSize() -> starting");

		// Keeps doubling until both sides fit. For example, a 600x400 image with a 150x150 target
		// tries 2 (300x200, still too big), then 4 (150x100), and returns 4; with integer division
		// a side equal to the target counts as fitting.
		int sampleSize = 1;
		int imageHeight = imageSize.get("height");
		int imageWidth = imageSize.get("width");

		if (imageHeight > height || imageWidth > width) {
			BHNLog.d(TAG, "calculateBestImageSampleSize() -> image is too big @"
					+ "(" + imageWidth + "x" + imageHeight
					+ "), doubling sample size");
			sampleSize = 2;
			while ((imageHeight / sampleSize) > height
					|| (imageWidth / sampleSize) > width) {
				BHNLog.d(TAG,
						"calculateBestImageSampleSize() -> image is still too big@"
								+ "(" + (imageWidth / sampleSize) + "x"
								+ (imageHeight / sampleSize)
								+ "), doubling sample size");
				sampleSize *= 2;
			}
		} else {
			BHNLog.d(TAG, "calculateBestImageSampleSize() -> image is " + "("
					+ imageWidth + "x" + imageHeight
					+ "), no sample size adjustment needed");
		}
		BHNLog.d(TAG, "calculateBestImageSampleSize() -> final image size is "
				+ "(" + imageWidth / sampleSize + "x" + imageHeight
				/ sampleSize + ")");
		BHNLog.d(TAG, "calculateBestImageSampleSize() -> returning sampleSize = "
				+ sampleSize);

		return sampleSize;
	}

	/**
	 * Generate bitmap from the stream for the particular sampleSize
	 * 
	 * @param inputStream
	 * @param sampleSize
	 * @return
	 */
	private Bitmap getBitmapFromStream(InputStream inputStream, int sampleSize) {
		BHNLog.d(TAG, "getBitmapFromStream() -> starting");
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		try {
			options.inJustDecodeBounds = false;
			// The factor from calculateBestImageSampleSize is always 1 or a power of two, and each
			// side is shrunk by it.
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeStream(new BufferedInputStream(
					inputStream), null, options);
		} catch (Exception e) {
			e.printStackTrace();
			BHNLog.d(TAG, "getBitmapFromStream() -> returning NULL");
		}
		return bitmap;
	}

	/**
	 * Get the bitmap form the url
	 * 
	 * @param imageUrl
	 * @return
	 */
	private Bitmap getBitmapFromServer(String imageUrl) {
		Bitmap bitmap = null;
		int sampleSize = 1;
		// Fetches the URL twice: the first response is read only for the image bounds, to pick a
		// sample size for a 150x150 target, and the second is decoded at that size. Any exception,
		// including a malformed URL, is printed and yields null.
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			if (urlConnection != null) {
				try {
					urlConnection.setDoInput(true);
					urlConnection.connect();

					// Get the image size for the sample size.
					int contentSize = urlConnection.getContentLength();
					// getContentLength returns -1 when the server sends no length, so such images
					// are not rejected here.
					if (contentSize > MAX_IMAGE_THRESHOLD_BYTES) {
						BHNLog.d(TAG,
								"downloadImageFile() -> Image file size is too big, returning");
						return bitmap;
					}
					InputStream inputStream = urlConnection.getInputStream();
					try {
						Map<String, Integer> imageSize = getSizeOfImage(inputStream);
						sampleSize = calculateBestImageSampleSize(imageSize, 150, 150);
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
					}
				} finally {
					urlConnection.disconnect();
				}
			}

			// A new connection is needed because the bounds decode consumed the first stream.
			urlConnection = (HttpURLConnection) url.openConnection();
			if (urlConnection != null) {
				try {
					urlConnection.setDoInput(true);
					urlConnection.connect();

					// Check the file size again before decoding.
					int contentSize = urlConnection.getContentLength();
					// The length is checked again because the second response comes from a
					// separate request.
					if (contentSize > MAX_IMAGE_THRESHOLD_BYTES) {
						BHNLog.d(TAG,
								"downloadImageFile() -> Image file size is too big, returning");
					} else {
						InputStream inputStream = urlConnection.getInputStream();
						try {
							bitmap = getBitmapFromStream(inputStream, sampleSize);
						} finally {
							if (inputStream != null) {
								inputStream.close();
							}
						}
					}
				} finally {
					urlConnection.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Uses the cache when it can; on a miss the download runs on the executor. When d is null, the
	 * contact adapter is not refreshed, but the other adapters are whenever they have a list.
	 */
	private void downloadImageFile(ImageView imageToSet, ContactDetail d,
			String imageUrl) {
		BHNLog.d(TAG, "downloadImageFile() -> starting");
		final DataController dataController = DataController
				.getCommonController();
		// Without the shared DataController there is no cache, so nothing is downloaded and the
		// view keeps whatever image it had.
		if (dataController == null) {
			BHNLog.d(TAG, "downloadImageFile() -> dataController is null, returning");
			return;
		}
		// The cache lookup runs on the caller's thread, so a hit sets the image at once without
		// using the executor.
		Bitmap bitmap = dataController.getImageFromCache(imageUrl);
		if (bitmap != null) {
			BHNLog.d(TAG, "downloadImageFile() -> using cached image");
			imageToSet.setImageBitmap(bitmap);
		} else {
			BHNLog.d(TAG, "downloadImageFile() -> image not in cache, downloading");
			final ImageView imageToSetHolder = imageToSet;
			final String imageUrlHolder = imageUrl;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						// Only the first view registered for a URL is kept; a later request for
						// the same URL while this one is pending does not replace it, though it
						// still starts its own download.
						ImageView v = imageViewHashTable.get(imageUrlHolder);
						if (v == null) {
							imageViewHashTable.put(imageUrlHolder,imageToSetHolder);
						}
						try {
							Bitmap bitmap = getBitmapFromServer(imageUrlHolder);
							// Views and adapters may only be changed on the UI thread, so every
							// change below is posted to this handler, taken from the application
							// class.
							Handler handler = ((Application) mContext.getApplicationContext()).getUIHandler();
							if (bitmap == null) {
								BHNLog.d(TAG, "downloadImageFile() -> bitmap is null, returning");
							} else {
								// The bitmap is stored before any refresh is posted, so views
								// rebound by notifyDataSetChanged can take it from the cache.
								dataController.putImageInCache(imageUrlHolder,bitmap);
								boolean updateUI = false;
								if (adapter != null) {
									final CommonAdapter<ContactDetail> realAdapter = adapter.get();
									if(realAdapter!= null ){
										ArrayList<ContactDetail> detailList = (ArrayList<ContactDetail>) realAdapter.getListObjects();
										// The contact adapter is refreshed only when indexOf,
										// which uses equals, still finds the entry in its list.
										if( detailList != null && detailList.indexOf(d) != -1){
											handler.post(new Runnable() {
												@Override
												public void run() {
													realAdapter.notifyDataSetChanged();
												}
											});
											updateUI = true;
										}
									}
								} else if (smsAdapter != null) {
									final CommonAdapter<SmsRecentConversation> smsCommonAdapter = smsAdapter.get();
									if(smsCommonAdapter!= null ){
										ArrayList<SmsRecentConversation> detailList = (ArrayList<SmsRecentConversation>) smsCommonAdapter.getListObjects();
										// For these adapters, either an entry found by indexOf or
										// a null d triggers a refresh, as long as the list exists.
										if(detailList!= null && (detailList.indexOf(d) != -1 || d==null)){
											handler.post(new Runnable() {
												@Override
												public void run() {
													smsCommonAdapter.notifyDataSetChanged();
												}
											});
											updateUI = true;
										}
									}
								} else if (receivedCallAdapter != null) {
									final CommonAdapter<ReceivedCall> receivedCallCommonAdapter = receivedCallAdapter.get();
									if(receivedCallCommonAdapter!= null ){
										ArrayList<ReceivedCall> detailList = (ArrayList<ReceivedCall>) receivedCallCommonAdapter.getListObjects();
										if(detailList!= null && (detailList.indexOf(d) != -1 || d==null)){
											handler.post(new Runnable() {
												@Override
												public void run() {
													receivedCallCommonAdapter.notifyDataSetChanged();
												}
											});
											updateUI = true;
										}
									}
								} else if (voiceMailAdapter != null) {
									final CommonAdapter<VoiceMail> voiceMailCommonAdapter = voiceMailAdapter.get();
									if(voiceMailCommonAdapter!= null ){
										ArrayList<VoiceMail> detailList = (ArrayList<VoiceMail>) voiceMailCommonAdapter.getListObjects();
										if(detailList!= null && (detailList.indexOf(d) != -1 || d==null)){
											handler.post(new Runnable() {
												@Override
												public void run() {
													voiceMailCommonAdapter.notifyDataSetChanged();
												}
											});
											updateUI = true;
										}
									}
								}
								// No adapter refreshed: set the image on the waiting view directly
								if (!updateUI) {
									// The registered view, which may not be imageToSet, gets the
									// bitmap and its table entry is removed; when an adapter was
									// refreshed instead, the entry stays until clearImageView
									// removes it.
									handler.post(new Runnable() {
										@Override
										public void run() {
											ImageView v = imageViewHashTable.get(imageUrlHolder);
											if (v != null) {
												imageViewHashTable.remove(imageUrlHolder);
												v.setImageBitmap(bitmap);
											}
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			};

			// run in background
			try {
				// A rejected task is not retried, so the view keeps the placeholder until it is
				// bound again.
				executor.submit( r);
			} catch (RejectedExecutionException e) {
				BHNLog.d(TAG, "downloadImageFile() -> download not queued, keeping placeholder");
			}
		}
		BHNLog.d(TAG, "downloadImageFile() -> ending");
	}

	private void downloadImageFile(ImageView imageToSet, String imageUrl) {
		// Passing no entry means the adapter refresh follows the null-entry rules in
		// downloadImageFile.
		downloadImageFile(imageToSet, null, imageUrl);
	}

	/**
	 * View holder stored as each row's tag; isAlphabet records which layout was inflated.
	 */
	class ListHolder {
		TextView contactName;
		ImageView imageId;
		boolean isAlphabet;
	}

	/*
	 * Check first with a nickname before fname
	 */
	private String getName( ContactDetail detail) {
		// Returns the first non-blank of nickname, first name and last name, untrimmed, or an
		// empty string when all are blank; it serves as the sort key and the name checked when
		// moving entries.
		return ((detail.getNickname() != null && ! detail.getNickname().trim().equalsIgnoreCase(""))? detail
				.getNickname()
				: (detail.getFname() != null && ! detail.getFname().trim().equalsIgnoreCase("")? detail
						.getFname()
						: (detail.getLname() != null && ! detail.getLname()
								.trim().equalsIgnoreCase("") ? detail.getLname()
								: "")));
	}

	/*
	 * Check if is Letter
	 */
	private boolean isLetter(char c) {
		// Covers ASCII letters only, unlike Character.isLetter, so accented or other-script
		// initials fall into the '#' group when headers are built.
		return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
	}

	/**
	 * Grouping the contacts in to alphabets. Sort all the objects and add
	 * them, with a header entry per letter, to another ArrayList. Also
	 * segregate the alphabets from #123.
	 * 
	 * @param list
	 */
	public ArrayList<ContactDetail> prePopulateContactDetails(ArrayList<ContactDetail> list) {
		
		// Cleared first so stale header positions never survive, even when null is returned for a
		// null or empty list.
		if (listCharPosition != null)
			listCharPosition.clear();

		if (list == null || (list != null && list.size() == 0))
			return null;
		if (sortOrder == -1 || displayOrder == -1) {
			if (adapter==null) {
				updatePreferenceValue(null);
			} else { // sync up listener with send in adapter
				updatePreferenceValue(adapter.get());
			}
		}
		// Sorts in place, so the caller's list is reordered; names are compared lower-cased, so
		// case does not split a letter's entries.
		Collections.sort(list, new Comparator<ContactDetail>() {
			public int compare(ContactDetail lhs, ContactDetail rhs) {
				String leftString = getName( lhs);
				String rightString = getName( rhs);

				return leftString.toLowerCase().compareTo(
						rightString.toLowerCase());
			}
		});

		// move the non-letter entries from the end of the list to just before
		// the first letter entry
		int listHashEnd = 0;
		int size = list.size();

		// listHashEnd becomes the index of the first name that starts with a letter in any script,
		// or stays 0 if none does.
		for (int i = 0; i < list.size(); i++) {
			String contactName = getName(list.get(i));
			if (contactName.length() > 0
					&& Character.isLetter(contactName.charAt(0))) {
				listHashEnd = i;
				break;
			}
		}

		ArrayList<ContactDetail> tempList = new ArrayList<ContactDetail>();
		// Walks back from the end, collecting names whose first character is not an ASCII letter
		// and stopping at the first that is; blank names are passed over. For example, sorted
		// [1abc, Bob, Zed, ~x] gives listHashEnd 1, collects ~x and stops at Zed.
		for (int i = size - 1; i > listHashEnd; i--) {
			String contactName = getName(list.get(i));
			if (contactName.length() > 0) {
				char charAt = contactName.charAt(0);
				if (!isLetter(charAt)) {
					tempList.add(0, list.get(i));
				} else {
					break;
				}
			}
		}

		// removeAll and then addAll at listHashEnd keep the collected entries in sorted order just
		// before the first letter entry, so the example becomes [1abc, ~x, Bob, Zed].
		list.removeAll(tempList);
		list.addAll(listHashEnd, tempList);
		ArrayList<ContactDetail> completeList = new ArrayList<ContactQueryHttpResponse.ContactDetail>();

		// Starts as char 0 so the first letter entry always gets a header.
		Character lastCharacter = 000;
		boolean addedHash = false;
		for(ContactDetail details : list){
			boolean isDiffer = false;
			char tempChar = ' ';
			// The header letter is the first character of the name getName would pick, by the same
			// priority; an entry with all names blank gets a space and joins the '#' group.
			if (details.getNickname() != null&&	! details.getNickname().trim().equalsIgnoreCase("")
					){
				tempChar = details.getNickname().charAt(0);
			} else if (details.getNickname() != null&&	! details.getNickname().trim().equalsIgnoreCase("")){
				tempChar =details.getNickname().charAt(0) ;
			}else if (details.getFname() != null && ! details.getFname().trim().equalsIgnoreCase("")){
				tempChar =details.getFname().charAt(0) ;
			}else if (details.getLname() != null&&	! details.getLname().trim().equalsIgnoreCase("")){
				tempChar =details.getLname().charAt(0) ;
			}
			Character tempCharacter =Character.valueOf(tempChar);
			
			if( isLetter(tempChar)){
				Character otherCaseCharater;
				if (Character.isLowerCase(tempChar))
					otherCaseCharater = Character.toUpperCase(tempChar);
				else
					otherCaseCharater = Character.toLowerCase(tempChar);
				// A header is added only when the initial differs, ignoring case, from the
				// previous entry's, so Bob after bea shares one B header.
				if( lastCharacter.charValue() !=  otherCaseCharater
						&& lastCharacter.charValue() != tempCharacter) {
					isDiffer = true;
				} 

				if( isDiffer ){					
					// The recorded position is the header's index in completeList. For example,
					// entries [1abc, ~x, bea, Bob] become [#, 1abc, ~x, B, bea, Bob], with '#' at
					// 0 and 'B' at 3.
					listCharPosition.add(new ContactCharPosition(Character.toUpperCase(tempChar), completeList.size()));
					ContactDetail alphabet = new ContactQueryHttpResponse.ContactDetail();
					alphabet.setFname(Character.toString(Character.toUpperCase(tempChar)));
					alphabet.setSelectable(false);
					completeList.add(alphabet);	
				}
			}else{
				// Only one '#' header is ever added, just before the first non-letter entry.
				if(! addedHash){
					listCharPosition.add(new ContactCharPosition('#', completeList.size()));
					ContactDetail alphabet = new ContactQueryHttpResponse.ContactDetail();
					alphabet.setFname("#");
					alphabet.setSelectable(false);
					completeList.add(alphabet);
					addedHash=true;
				}
			}			
			// Every real entry is marked selectable so that createAndFillView gives it a contact
			// row rather than a header row.
			details.setSelectable(true);
			completeList.add(details);
			lastCharacter = tempCharacter;
		}
		
		return completeList;
	}

	/**
	 * Returns the header characters in list order, such as {'#', 'B'}, or null when no list has
	 * been prepared or the last one was empty.
	 */
	public char[] getAlphabeticalCharacterList() {
		char[] temp = null;
		if (listCharPosition != null && listCharPosition.size()>0 ) {
			temp = new char[listCharPosition.size()];
			int count=0;
			for (ContactCharPosition  c : listCharPosition) {
				temp[count++] =c.c;
			}
		}
		return temp;
	}

	/**
	 * Header index entry; equals compares only the character, so indexOf in getContactListPosition
	 * finds an entry by character alone.
	 */
	class ContactCharPosition {
		public ContactCharPosition(char c, int position) {
			this.c = c;
			this.position = position;
		}

		@Override
		public boolean equals(Object argO) {
			ContactCharPosition tempObj = (ContactCharPosition)argO;
			if(tempObj!=null && tempObj.c ==c)
				return true;
			else
				return false;
		}
		char c;
		int position;
	}

	/**
	 * Its constructor and accessors all use this object's own sortOrder and displayOrder fields,
	 * which shadow the listener's fields of the same names.
	 */
	class ContactPreference {
		public int getSortOrder() {
			return sortOrder;
		}

		/**
		 * Set the  sort order
		 * @param argSortOrder
		 */
		public void setSortOrder(int argSortOrder) {
			sortOrder = argSortOrder;
		}

		public int getDisplayOrder() {
			return displayOrder;
		}

		/**
		 * Set the  display order
		 * @param argDisplayOrder
		 */
		public void setDisplayOrder(int argDisplayOrder) {
			this.displayOrder = argDisplayOrder;
		}

		public ContactPreference(int sortOrder,int displayOrder) {
			this.displayOrder = displayOrder;
			this.sortOrder = sortOrder;
		}

		private int displayOrder;
		private int sortOrder;
		

	}

	public void updatePreferenceValue(
			CommonAdapter<ContactDetail> commonAdapter) {		
	}

	/**
	 * Set the adapter
	 * @param contactsDetailAdapter
	 */
	public void setAdapter(CommonAdapter<ContactDetail> contactsDetailAdapter) {
		// A null adapter is ignored and leaves any earlier one in place.
		if( contactsDetailAdapter!= null){
			updatePreferenceValue(contactsDetailAdapter);
			adapter = new WeakReference<CommonAdapter<ContactDetail>>(contactsDetailAdapter);
		}
	}

	public void setSmsCommonAdapter(
			CommonAdapter<SmsRecentConversation> adapter) {
		// Unlike the other setters, this stores even a null argument, and any non-null smsAdapter
		// field keeps downloadImageFile from reaching the received-call and voice-mail adapters.
		smsAdapter = new WeakReference<CommonAdapter<SmsRecentConversation>>(adapter);
	}

	public void setVoiceMailCommonAdapter(
			CommonAdapter<VoiceMail> adapter) {
		if( adapter!= null){
			voiceMailAdapter = new WeakReference<CommonAdapter<VoiceMail>>(adapter);
		}
	}

	public void setReceivedCallAdapter(
			CommonAdapter<ReceivedCall> argReceivedCall) {
		if( argReceivedCall!= null){
			receivedCallAdapter = new WeakReference<CommonAdapter<ReceivedCall>>(argReceivedCall);
		}	
	}

	@Override
	public void updateViewData(CommonAdapter<ContactDetail> argAdapter) {}

	public int getContactListPosition(char argNewChar) {

		// Returns the completeList index of the header for argNewChar, or -1 when there is none;
		// matching is exact and headers are uppercase letters or '#', so in the example above 'B'
		// gives 3 while 'b' gives -1.
		int position=-1;
		if (listCharPosition != null) {
			ContactCharPosition cs = new ContactCharPosition(argNewChar, 0);			
			int idx = listCharPosition.indexOf(cs);
			if(idx!=-1)
				position=listCharPosition.get(idx).position;
		}
		return	position;
	}

	public void clearImageView(String argContact_image) {
		// Removing the entry means a download still running for this URL will not set its image on
		// that view directly.
		if (imageViewHashTable!= null && imageViewHashTable.containsKey(argContact_image)) {
			imageViewHashTable.remove(argContact_image);
		}
	}

	public void setFastScrollerView(FastScrollerView argFastContactScroller) {
	}
}

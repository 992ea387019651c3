/*
 * Wraps an Apache HttpResponse: the constructor reads the body into responseData, chooses a parser
 * by Content-Type, and lets subclasses build a CommonResponse through processJson or processXml.
 * processResponse first copies the headers into responseHeaders. It then buffers the body, either
 * directly or through an in-memory copy that is inflated when gzip-encoded. Subclass parsers run
 * inside this constructor, so they see responseData and responseHeaders already filled but their
 * own field initializers not yet applied. Status is set afterwards from outside through setStatus,
 * and the success flag through setHttpResponseState, which the shown parsers call.
 */
package net.dallania.gadget.bhnlib.http.response;

import com.dallania.android.BHN_EzGadget2.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.FileUtil;
import net.dallania.gadget.bhnlib.utils.LibUtils;
import net.dallania.gadget.utils.BHNLog;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.EofSensorInputStream;

public abstract class AbstractHttpResponse {

	private String TAG = "AbstractHttpResponse";
	/**
	 * Read by isSuccessResponse; stays false unless a parser or caller sets it.
	 */
	private boolean httpResponseState;

	protected AbstractHttpRequest request;
	private HttpResponse response;
	protected byte[] responseData;
	private Hashtable<String, String> responseHeaders;

	/**
	 * Set only from outside; getHttpErrorMessage treats 1 or any negative value as an error state.
	 */
	private int status;

	public AbstractHttpResponse(AbstractHttpRequest req, HttpResponse resp) {
		BHNLog.d(TAG, "AbstractHttpResponse() -> starting");
		request = req;
		response = resp;
		BHNLog.d(TAG, "AbstractHttpResponse() -> request = " + request);
		BHNLog.d(TAG, "AbstractHttpResponse() -> response = " + response);
		// A null HttpResponse skips all reading and parsing, leaving responseData null.
		if (response != null) {
			processResponse();
			// The timestamp is taken after the whole body has been read, not when the headers
			// arrive.
			request.setResponseTimeStamp(System.currentTimeMillis());
			// In testing mode the raw body is dumped to a file before any parsing happens.
			if (LibUtils.isTesting()) {
				putInFile();
			}
			// A missing or empty body reports error -102 to the request instead of parsing.
			if (responseData != null && responseData.length != 0) {
				CommonResponse commonResponse = null;
				String contentType = responseHeaders
						.get("Content-Type");
				if (contentType != null) {
					BHNLog.d(TAG, "AbstractHttpResponse() -> contentType = "
							+ contentType);
					// Type tests are plain string checks. For example, "application/json;
					// charset=utf-8" fails both JSON tests (the exact match and the "/json"
					// suffix), contains neither xml nor html, and lands in the -101 branch.
					if (contentType
							.equalsIgnoreCase("application/json")
							|| contentType.endsWith("/json")) {
						commonResponse = processJson();
					} else if (contentType.toLowerCase().contains(
							"application/xml")
							|| contentType.toLowerCase().contains("text/xml")) {
						commonResponse = processXml();
					} else if (contentType.toLowerCase().contains("text/html")
							|| contentType.endsWith("/html")) {
						commonResponse = processXml();
					} else if (contentType.equalsIgnoreCase("application/octet-stream")) {
						processCommonResponse();
					} else {
						// Any other type reports -101 to the request; the value this call returns
						// is not kept.
						request.getErrorHttpResponse(
								-101,
								"Invalid content type");
					}
				}
				if (commonResponse != null) {
					BHNLog.d(TAG, "AbstractHttpResponse() -> response.errorcode = "
											+ commonResponse.errorcode);
					if (commonResponse.errorcode != 0) {
						// For code 9000 the raw bytes are logged as a numeric array, and the
						// description is replaced with a localized string from the app resources.
						if (commonResponse.errorcode == 9000) {
							BHNLog.e(TAG,
									"AbstractHttpResponse() -> Invalid Session!");
							BHNLog.e(TAG,
									"AbstractHttpResponse() -> responseData = "
											+ Arrays.toString(responseData));
							commonResponse.errorDesc = LibUtils
									.getApplicationContext().getString(
											R.string.error_9000);
						}
					}
				}
			} else {
				request.getErrorHttpResponse(
						-102,
						"Common error.");
			}
		}
		BHNLog.d(TAG, "AbstractHttpResponse() -> ending");
	}

	/**
	 * Writes responseData into the app's files directory, using the fully qualified class name as
	 * the file name; write failures are only logged.
	 */
	private void putInFile() {
		String name = getClass().getName();
		File filesDir = LibUtils.getApplicationContext().getFilesDir();
		if (filesDir != null) {
			try {
				FileUtil.writeFile(responseData, filesDir.getAbsolutePath(),
						name);
			} catch (IOException e) {
				BHNLog.d(TAG,
						"putInFile() -> caught exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Hook for octet-stream bodies; the default body is empty.
	 */
	public void processCommonResponse(){};
	
	private void setResponseData(byte[] resData) {
		responseData = resData;
	}

	/**
	 * With neither Transfer-Encoding nor Content-Encoding, the body is copied only when its length
	 * is known (not -1). Encoded bodies are read only for gzip or chunked, and only when the
	 * stream is an EofSensorInputStream; in every other case responseData stays null. Whenever an
	 * entity exists, the finally block consumes it, even after a read error.
	 */
	private void processResponse() {
		InputStream instream = null;
		String contentEncoding = null;
		String transferEncoding = null;
		HttpEntity entity = null;
		try {
			if (response != null) {
				retrieveHeaders();
				entity = response.getEntity();
				if (entity != null) {
					// Header lookups are case sensitive, so only the spellings tried here are
					// recognized.
					transferEncoding = getResponseHeaderValue("Transfer-Encoding");
					if (transferEncoding == null) {
						transferEncoding = getResponseHeaderValue("transfer-encoding");
					}
					contentEncoding = getResponseHeaderValue("Content-Encoding");
					if (transferEncoding == null && contentEncoding == null) {
						if (entity.getContentLength() != -1) {
							try {
								InputStream is = entity.getContent();
								ByteArrayOutputStream bao = new ByteArrayOutputStream();
								int current = 0;
								byte[] buffer = new byte[2048];
								// The body is read in 2048-byte chunks; a failure mid-way leaves
								// responseData unset, because it is assigned only after the loop.
								while ((current = is.read(buffer)) != -1) {
									bao.write(buffer, 0, current);
								}
								setResponseData(bao.toByteArray());
								bao.close();
							} catch (Exception e) {
								BHNLog.d(TAG,
										"processResponse() -> caught exception: "
												+ e.getMessage());
							}
						}
						// Returning here skips the encoded path; the finally block still consumes
						// the entity.
						return;
					}
					// Gzip-encoded or chunked bodies are buffered first, then inflated if gzip
					if (((contentEncoding != null && contentEncoding
							.equalsIgnoreCase("gzip"))
							|| (transferEncoding != null && transferEncoding
									.equalsIgnoreCase("chunked")))) {
						instream = entity.getContent();
						if (instream instanceof EofSensorInputStream) {
							ByteArrayOutputStream bao = null;
							ByteArrayOutputStream gzipBao = null;
							try {
								bao = new ByteArrayOutputStream();
								int current = 0;
								byte[] buffer = new byte[2048];
								while ((current = instream.read(buffer)) != -1) {
									bao.write(buffer, 0, current);
								}
								int bufferSize = bao.size();
								// An empty encoded body leaves responseData null, which the
								// constructor then reports as -102.
								if (bufferSize > 0) {
									ByteArrayInputStream bai = new ByteArrayInputStream(
											bao.toByteArray());
									// The stream is inflated only when Content-Encoding is gzip,
									// from the complete in-memory copy; a chunked body that is not
									// gzip is stored as read.
									if (contentEncoding != null
											&& contentEncoding
													.equalsIgnoreCase("gzip")) {
										GZIPInputStream gzin = new GZIPInputStream(
												bai);
										gzipBao = new ByteArrayOutputStream();
										int gzipCurrent = 0;
										byte[] gzipBuffer = new byte[2048];
										while ((gzipCurrent = gzin
												.read(gzipBuffer)) != -1) {
											gzipBao.write(gzipBuffer, 0,
													gzipCurrent);
										}
										setResponseData(gzipBao.toByteArray());
									} else {
										setResponseData(bao.toByteArray());
									}
								}
							} catch (Exception e) {
								BHNLog.d(TAG,
										"processResponse() -> caught exception: "
												+ e.getMessage());
							} finally {
								try {
									if (gzipBao != null) {
										gzipBao.close();
									}
									if (bao != null) {
										bao.close();
									}
								} catch (Exception e) {
									BHNLog.d(TAG,
											"processResponse() -> caught exception: "
													+ e.getMessage());
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			BHNLog.d(TAG, "processResponse() -> caught exception: "
					+ e.getMessage());
		} finally {
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (Exception e) {
					BHNLog.d(TAG,
							"processResponse() -> caught exception: "
									+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Each header name maps to one value, so a repeated name keeps only the last one put. With no
	 * headers the table stays null, and lookups return null.
	 */
	private void retrieveHeaders() {
		if (response != null) {
			Header[] header = response.getAllHeaders();
			if (header != null && header.length > 0) {
				responseHeaders = new Hashtable<String, String>();
				Header h = null;
				String key = null;
				String value = null;
				for (int i = 0; i < header.length; i++) {
					h = header[i];
					key = h.getName();
					value = h.getValue();
					if (key != null) {
						responseHeaders.put(key, value);
					}
				}
			}
		}
	}

	protected String getResponseHeaderValue(String key) {
		String value = null;
		if (responseHeaders != null && key != null) {
			value = responseHeaders.get(key);
		}
		return value;
	}

	public void setResponseDataInBytes(byte[] responseData) {
		this.responseData = responseData;
	}

	/**
	 * Decodes with the platform default charset; returns null when no body was read.
	 */
	protected String getResponseData() {
		String responseData = null;
		if (this.responseData != null) {
			responseData = new String(this.responseData);
		}
		return responseData;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Returns the body text only when status is 1 or negative; status 0 or 200 gives null even
	 * when a body exists.
	 */
	public String getHttpErrorMessage(){
		String errorString = null;
		if((status == 1 || status < 0) && responseData != null){
			errorString = new String(responseData);
		}
		return errorString;
	}

	public void setHttpResponseState(boolean httpResponseState) {
		this.httpResponseState = httpResponseState;
	}

	public boolean isSuccessResponse() {
		return httpResponseState;
	}

	/**
	 * Both parsers are called from this class's constructor, before subclass field initializers
	 * run, so they must store results in fields that have no initializer.
	 */
	abstract CommonResponse processJson();

	abstract CommonResponse processXml();

}

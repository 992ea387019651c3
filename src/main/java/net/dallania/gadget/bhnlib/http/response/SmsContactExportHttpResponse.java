/*
 * Judges a contact export reply only by its Content-Length header, building an SmsContactExportRes
 * in processCommonResponse. The JSON and XML handlers return null.
 */
package net.dallania.gadget.bhnlib.http.response;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.HttpResponse;

public class SmsContactExportHttpResponse extends AbstractHttpResponse {

    public SmsContactExportRes getSmsContactExportResponse() {
        return smsContactExportResponse;
    }

    public void setSmsContactExportResponse(SmsContactExportRes smsContactExport) {
        this.smsContactExportResponse = smsContactExport;
    }

    public SmsContactExportRes smsContactExportResponse;

    public SmsContactExportHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    @Override
    CommonResponse processJson() {
        return null;
    }

    @Override
    CommonResponse processXml() {
        return null;
    }

    @Override
    public void processCommonResponse() {
        super.processCommonResponse();
        String contentLength = getResponseHeaderValue("Content-Length");
        smsContactExportResponse = new SmsContactExportRes();
        // A missing header or a value of "0" gives errorcode -200 with its description, and the
        // response state stays as the superclass call left it. Any other value, even "00" or one
        // that is not a number, counts as success with errorcode 0.
        if(contentLength == null || contentLength.equalsIgnoreCase("0")) {
            smsContactExportResponse.errorcode = -200;
            smsContactExportResponse.errorDesc = "0 byte received";
        } else {
            smsContactExportResponse.setErrorCode(0);
            setHttpResponseState(LibUtils.isSuccessResponse(smsContactExportResponse.getErrorcode()));
        }
    }

    public static class SmsContactExportRes extends CommonResponse {

    }
}

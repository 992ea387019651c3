/*
 * Builds the export result from the response headers rather than from a parsed body. Both parse
 * hooks return null, and processCommonResponse, after the parent's handling, sets an ExportStatus
 * from the Content-Length header and reports success or failure through setHttpResponseState.
 */
package net.dallania.gadget.bhnlib.http.response;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;
import net.dallania.gadget.bhnlib.utils.LibUtils;

import org.apache.http.HttpResponse;

public class ExportContactHttpResponse extends AbstractHttpResponse {
    private ExportStatus exportStatus;

    public ExportContactHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    public ExportStatus getExportStatus() {
        return this.exportStatus;
    }

    CommonResponse processJson() {
        return null;
    }

    CommonResponse processXml() {
        return null;
    }

    public void processCommonResponse() {
        super.processCommonResponse();
        String contentLength = getResponseHeaderValue("Content-Length");
        // A missing header or the exact text "0" gives error code -200 and returns early, so
        // setHttpResponseState is not called on this path.
        if (contentLength == null || contentLength.equalsIgnoreCase("0")) {
            this.exportStatus = new ExportStatus();
            this.exportStatus.errorcode = -200;
            this.exportStatus.errorDesc = "0 byte received";
            return;
        }
        this.exportStatus = new ExportStatus();
        this.exportStatus.setErrorCode(0);
        setHttpResponseState(LibUtils.isSuccessResponse(this.exportStatus.getErrorcode()));
    }

    public static class ExportStatus extends CommonResponse {
    }
}

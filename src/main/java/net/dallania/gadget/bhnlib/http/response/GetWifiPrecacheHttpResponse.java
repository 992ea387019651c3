/*
 * Wraps an HTTP reply without parsing a body: both the JSON and XML hooks return null, leaving
 * only what AbstractHttpResponse does with it.
 */
package net.dallania.gadget.bhnlib.http.response;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;

import org.apache.http.HttpResponse;

public class GetWifiPrecacheHttpResponse extends AbstractHttpResponse {
    public GetWifiPrecacheHttpResponse(AbstractHttpRequest parentReq, HttpResponse hResp) {
        super(parentReq, hResp);
    }

    protected CommonResponse processJson() {
        return null;
    }

    protected CommonResponse processXml() {
        return null;
    }
}

/*
 * Response wrapper for a session update whose JSON and XML handlers both return null without
 * reading the reply body. getSessionUpdate hands out the callHistoryDeleteList field as it stands.
 */
package net.dallania.gadget.bhnlib.http.response;

import java.util.List;

import net.dallania.gadget.bhnlib.http.request.AbstractHttpRequest;

import org.apache.http.HttpResponse;

public class SessionUpdateHttpResponse extends AbstractHttpResponse {

    private List<CallHistoryDelete> callHistoryDeleteList;

    public List<CallHistoryDelete> getSessionUpdate() {
        return callHistoryDeleteList;
    }

    public SessionUpdateHttpResponse(AbstractHttpRequest req, HttpResponse res) {
        super(req, res);
    }

    @Override
    protected CommonResponse processJson() {
        return null;
    }

    @Override
    protected CommonResponse processXml() {
        return null;
    }


    static class CallHistoryDelete extends CommonResponse {

    }
}

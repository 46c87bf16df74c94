// Stand-in for Apache Cordova's CallbackContext (support-library line, not served): keeps the answer for the page that called.
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {

    private JSONObject success;
    private String error;

    /**
     * Only stores the message; Cordova's CallbackContext sends it to the page.
     */
    public void success(JSONObject message) {
        success = message;
    }

    public void error(String message) {
        error = message;
    }

    public JSONObject getSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }
}

// Part of the replacement backend server (stand-in for the app's API): an error answer (success:false, err{...}).
package pepo.server;

import org.json.JSONObject;

public class ApiError extends RuntimeException {
    final int status;
    final String display, action;
    final JSONObject data;

    ApiError(int status, String msg, String display, String action) { this(status, msg, display, action, new JSONObject()); }
    ApiError(int status, String msg, String display, String action, JSONObject data) {
        super(msg); this.status = status; this.display = display; this.action = action; this.data = data;
    }
    /** An application error: HTTP 200 with success:false, as the app expects. */
    static ApiError of(String msg, String display) { return new ApiError(200, msg, display, null); }
    static ApiError notFound(String what) { return of(what + "_not_found", "This " + what.replace('_', ' ') + " does not exist"); }
}

/*
 * One API call: endpoint name, parameter string, an enabled flag that controls whether a response
 * is delivered, the request id, and the fragment that receives the response.
 */
package app.request;

import androidx.fragment.app.Fragment;

public class ApiRequest {
    private String apiName = "";
    private String params = "";
    private boolean enabled = false;
    private int requestId;
    private android.app.Activity activity = null;
    private Fragment fragment = null;
    public Fragment getFragment() {
        return fragment;
    }

    public String getParams() {
        return params;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getApiName() {
        return apiName;
    }

    public boolean isEnabled() {
        return enabled;
    }

}

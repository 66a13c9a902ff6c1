/*
 * Reply of type "ipoReqQuery" holding IPORequestQueryStruct rows in an ArrayList. The list is null
 * until set, and the setter keeps the caller's list itself.
 */
package com.telvezo.nstd.msg;

import com.telvezo.struct.IPORequestQueryStruct;
import java.util.ArrayList;

public class IPORequestQueryResponse extends ResponseMsg {
    private ArrayList<IPORequestQueryStruct> ipoRequests;

    public IPORequestQueryResponse() {
        setMsgType("ipoReqQuery");
    }

    public ArrayList<IPORequestQueryStruct> getIpoRequests() {
        return ipoRequests;
    }

    public void setIpoRequests(ArrayList<IPORequestQueryStruct> ipoRequests) {
        this.ipoRequests = ipoRequests;
    }
}

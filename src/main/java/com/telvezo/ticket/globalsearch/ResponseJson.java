/*
 * Holds a search reply: a return code and message plus the matched securities.
 */
package com.telvezo.ticket.globalsearch;

import java.util.List;

public class ResponseJson {
    public String returnCode;
    public String returnMsg;
    public List<Securities> securities;
}

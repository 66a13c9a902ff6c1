/*
 * Builds quote-subscription, sort and raw commands and writes each as one newline-terminated line
 * to the socket's output stream. Every send method resets a shared CommandBuffer, writes a header
 * from the requestId, commandType and sequence fields, appends its own fields, and writes the
 * bytes. setSocket must run before any send, since it binds the output stream and restarts
 * sequence at 0. Subscriptions with item code "2" are reference-counted per code and field in
 * subscriptionCounts. unsubscribe decrements those counts and sends a remove command only for
 * fields whose count reaches zero. The synchronized send methods keep the shared buffer and header
 * fields from being interleaved between threads.
 */
package app.tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talrotia.global.MQS;
import message.AppLog;
import app.quote4.CommandBuffer;

public class QuoteCommandSender {

    /**
     * Header state read by writeHeader and writeHeaderWith; each send method sets the parts it
     * needs before building its command, and sendRemove reuses whatever was last set.
     */
    int sequence;
    String commandType;
    String requestId;

    OutputStream output;

    Socket socket;
    CommandBuffer commandBuffer;

    /**
     * Maps each code to its fields and the number of outstanding "2" subscriptions for each field.
     * reconnect copies this map onto the sender of a new connection so that counting continues
     * across reconnects.
     */
    public Map<String, HashMap<String, Integer>> subscriptionCounts = new HashMap<String, HashMap<String, Integer>>();

    public QuoteCommandSender(Socket socket) {

    }

    /**
     * Returns null for a null or empty list, otherwise the items in list order joined by '|', e.g.
     * ["A","B"] gives "A|B"; the trailing '|' is deleted after the loop.
     */
    public String joinList(List l) {
        StringBuilder sb = new StringBuilder();
        if (l == null || l.size() == 0) {
            return null;
        }
        for (int i = 0; i < l.size(); i++) {
            sb.append((String) l.get(i));
            sb.append('|');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Same format as joinList, but duplicates are dropped through a HashSet, so the order follows
     * the set's iteration rather than the list: ["f","g","f"] gives "f|g" or "g|f".
     */
    public String joinUniqueList(List l, String cmd) {
        StringBuilder sb = new StringBuilder();
        if (l == null || l.size() == 0) {
            return null;
        }

        Set s = new HashSet();
        s.addAll(l);

        Iterator i = s.iterator();
        while (i.hasNext()) {
            sb.append((String) i.next());
            sb.append('|');
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * The two MQS flags are cleared before any early return, so they are reset even when nothing
     * is sent. Empty strings are removed from the caller's codes list in place. A command is
     * dropped when no codes remain, or when quoteFields is empty and commandType is not "9".
     */
    public synchronized void sendAddQuote(String commandType, List codes, List quoteFields, String itemCode) {
        MQS.isSearchOpen = false;
        MQS.isTabSwitching = false;
        if (codes == null) return;
        while (codes.contains(""))
            codes.remove("");
        if (codes.size() == 0)
            return;
        if (!commandType.equals("9")) {
            if (quoteFields == null || quoteFields.size() == 0) return;
        }
        try {
            output.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.requestId = "-1";
        this.commandType = commandType;
        // Each add command takes the next sequence number, which writeHeader puts in the header.
        sequence++;

        commandBuffer = new CommandBuffer();
        writeHeader();
        // Only item code "2" is counted, e.g. subscribing ["A"] to ["f"] twice leaves A→f = 2, so
        // a single unsubscribe does not yet remove f.
        if ("2".equals(itemCode) && quoteFields != null) {
            for (Iterator i = codes.iterator(); i.hasNext(); ) {
                String code = (String) i.next();
                HashMap subMap = subscriptionCounts.get(code);
                if (subMap == null) {
                    subMap = new HashMap();
                    subscriptionCounts.put(code, subMap);
                }
                for (Iterator f = quoteFields.iterator(); f.hasNext(); ) {
                    String qField = (String) f.next();
                    int count = (subMap.get(qField) == null) ? 0 : (Integer) subMap.get(qField);
                    subMap.put(qField, count + 1);
                }
            }
        }


        commandBuffer.appendField(itemCode);
        commandBuffer.appendField(joinList(codes));
        // The fields part is omitted entirely when there are no quote fields, which is possible
        // only for command type "9".
        if (quoteFields != null && quoteFields.size() != 0) {
            commandBuffer.appendField(joinUniqueList(quoteFields, "add"));
        }
        commandBuffer.appendChar('\n');

        try {
            output.write(commandBuffer.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.log(1, this + "sendAddQuoteCommand()");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log(1, this + "sendAddQuoteCommand()");
        }
    }

    public void requestQuotes(String commandType, List codes, List quoteFields, String itemCode) {
        sendAddQuote(commandType, codes, quoteFields, itemCode);
    }

    public void subscribe(String commandType, List codes, List quoteFields, String itemCode) {
        sendAddQuote(commandType, codes, quoteFields, itemCode);
    }

    /** Subscribes (item code "2") to the fields of the codes. */
    public void subscribe(List codes, List quoteFields) {
        sendAddQuote("1", codes, quoteFields, "2");
    }

    public void subscribeQuotes(List codes, List quoteFields) {
        subscribe(codes, quoteFields);
    }

    public void updateSubscription(List codes, List quoteFields) {
        unsubscribe(codes, quoteFields);
    }

    /**
     * sendRequest, sendSortRequest and sendRankingRequest all forward unchanged to sendAddSort and
     * return its id.
     */
    public int sendRequest(String commandType, int requestID, String vm, String percentage, String fieldID, String dynFieldID, int index, int direction, String startItemCode, String displayCustomExID) {
        return sendAddSort(commandType, requestID, vm, percentage, fieldID, dynFieldID, index, direction, startItemCode, displayCustomExID);
    }

    public int sendSortRequest(String commandType, int requestID, String vm, String percentage, String fieldID, String dynFieldID, int index, int direction, String startItemCode, String displayCustomExID) {
        return sendAddSort(commandType, requestID, vm, percentage, fieldID, dynFieldID, index, direction, startItemCode, displayCustomExID);
    }

    public int sendRankingRequest(String commandType, int requestID, String vm, String percentage, String fieldID, String dynFieldID, int index, int direction, String startItemCode, String displayCustomExID) {
        return sendAddSort(commandType, requestID, vm, percentage, fieldID, dynFieldID, index, direction, startItemCode, displayCustomExID);
    }

    public void sendCommand(String commandType, int requestID, String fieldID) {
        sendRemoveSort(commandType, requestID, fieldID);
    }

    public void sendSortFieldRequest(String commandType, int requestID, String fieldID) {
        sendRemoveSort(commandType, requestID, fieldID);
    }

    public void sendCodeRequest(String commandType, int requestID, String fieldID) {
        sendRemoveSort(commandType, requestID, fieldID);
    }

    /**
     * A requestID of -1 allocates a new id from sequence: with sequence 4, the header ends in 5
     * and 5 is returned. Any other value is reused in the header and returned as it is. The caller
     * keeps the id for sendRemoveSort.
     */
    public synchronized int sendAddSort(String commandType, int requestID, String vm, String percentage, String fieldID, String dynFieldID, int index, int direction, String startItemCode, String displayCustomExID) {
        int ID;
        try {
            output.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.requestId = "-1";
        this.commandType = commandType;

        commandBuffer = new CommandBuffer();
        if (requestID == -1) {
            sequence++;
            ID = sequence;
            writeHeader();
        } else {
            ID = requestID;
            writeHeaderWith(String.valueOf(ID));
        }

        commandBuffer.appendField(vm);
        commandBuffer.appendField(fieldID);
        commandBuffer.appendField(percentage);
        commandBuffer.appendField(dynFieldID);
        commandBuffer.appendInt(index);
        commandBuffer.appendInt(direction);
        commandBuffer.appendField(startItemCode);
        commandBuffer.appendField(displayCustomExID);
        commandBuffer.appendChar(',');

        commandBuffer.appendChar('\n');
        try {
            // This command is encoded as UTF-8.
            output.write(commandBuffer.toString().getBytes("UTF-8"));
        } catch (IOException e) {

            AppLog.log(1, this + "sendAddSortCommand()");
        } catch (Exception e) {
            AppLog.log(1, this + "sendAddSortCommand()");
        }
        return ID;
    }

    /**
     * Writes a command of type "8" with field "1", followed by the payload bytes encoded as
     * ISO-8859-1 and then a newline, as three separate writes. TcpConnectController uses it to
     * send the session's access token as the first command on a new stream.
     */
    public synchronized void sendRawPayload(String rcode) {
        this.requestId = "-1";
        this.commandType = "8";
        sequence++;

        commandBuffer = new CommandBuffer();
        writeHeader();
        commandBuffer.appendField("1");
        commandBuffer.appendChar(',');

        CommandBuffer suffix = new CommandBuffer();
        suffix.appendChar('\n');
        try {
            output.write(commandBuffer.toString().getBytes());
            output.write(rcode.getBytes("ISO-8859-1"));
            output.write(suffix.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks each known code and decrements each of its counted fields. Codes absent from
     * subscriptionCounts are skipped and produce no remove. Example: A→f = 2 and A→g = 1,
     * unsubscribing [f, g] gives f = 1 and g = 0, and sends a remove of [A] with [g]. A code where
     * every decremented field reached zero is instead collected and removed with all of
     * quoteFields.
     */
    public synchronized void unsubscribe(List codes, List quoteFields) {
        if (codes == null || codes.size() == 0) return;
        if (quoteFields == null || quoteFields.size() == 0) return;
        while (codes.contains(""))
            codes.remove("");
        if (codes.size() == 0) return;
        this.requestId = "-1";
        this.commandType = "1";
        List codesTotallyUnsubbed = new ArrayList();

        Map fieldsForSending = new HashMap();


        for (Iterator i = codes.iterator(); i.hasNext(); ) {
            String code = (String) i.next();
            HashMap subMap = subscriptionCounts.get(code);
            if (subMap == null) continue;

            List fieldList = new ArrayList();
            boolean sub =false;
            for (Iterator f = quoteFields.iterator(); f.hasNext(); ) {
                String qField = (String) f.next();

                Integer count = (Integer) subMap.get(qField);
                if (count != null) {
                    count = count - 1;
                    if (count > 0) {
                        // At least one field of this code is still held, so only the fields that
                        // reached zero are removed. An empty fieldList makes sendRemove send
                        // nothing.
                        sub = true;
                    } else {
                        count = 0;
                        fieldList.add(qField);
                    }
                }
                subMap.put(qField, count);
            }
            if (sub) {
                fieldsForSending.put(code, fieldList);
                List cl = new ArrayList();
                cl.add(code);
                sendRemove(cl, fieldList);//send remove command immediately
            } else {
                codesTotallyUnsubbed.add(code);

            }
        }
        sendRemove(codesTotallyUnsubbed, quoteFields);

    }

    /**
     * Writes item code "3" under the given request id, the id returned by sendAddSort.
     * sendCommand, sendSortFieldRequest and sendCodeRequest all forward here unchanged.
     */
    public synchronized void sendRemoveSort(String commandType, int requestID, String fieldID) {

        try {
            output.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.requestId = "-1";
        this.commandType = commandType;

        commandBuffer = new CommandBuffer();

        writeHeaderWith(String.valueOf(requestID));
        commandBuffer.appendField("3");

        commandBuffer.appendField(fieldID);
        commandBuffer.appendChar('\n');
        try {
            output.write(commandBuffer.toString().getBytes());
        } catch (IOException e) {

            AppLog.log(1, this + "sendRemoveSortCommand()");
        } catch (Exception e) {
            AppLog.log(1, this + "sendRemoveSortCommand()");
        }
    }

    /**
     * Sequence restarts at 0 for each socket, so sequence numbers count commands per connection.
     */
    public void setSocket(Socket socket) {

        try {
            this.socket = socket;
            this.output = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sequence = 0;
    }

    /**
     * Does not advance sequence or set the header fields; it uses the values from the last
     * command, which unsubscribe sets to "-1" and "1" just before calling it.
     */
    public synchronized void sendRemove(List codesTotallyUnsubscribed, List qfields) {
        if (codesTotallyUnsubscribed == null || codesTotallyUnsubscribed.size() == 0) {
            return;
        }
        if (qfields == null || qfields.size() == 0)
            return;

        commandBuffer = new CommandBuffer();
        writeHeader();
        commandBuffer.appendField("3");
        commandBuffer.appendField(joinList(codesTotallyUnsubscribed));
        commandBuffer.appendField(joinUniqueList(qfields, "remove"));
        commandBuffer.appendChar('\n');
        try {
            output.write(commandBuffer.toString().getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.log(1, this + "writRemoveObject()");
        } catch (Exception e) {
            AppLog.log(1, this + "writRemoveObject()");
            e.printStackTrace();
        }

    }

    /**
     * Called only from the synchronized send methods after commandBuffer has been replaced, so it
     * always writes into the new buffer.
     */
    public void writeHeader() {
        commandBuffer.appendFirst(requestId);
        commandBuffer.appendField(commandType);
        commandBuffer.appendInt(sequence);
    }

    /**
     * Like writeHeader, but a given request id takes the place of the sequence number.
     */
    public void writeHeaderWith(String reqID) {
        commandBuffer.appendFirst(requestId);
        commandBuffer.appendField(commandType);
        commandBuffer.appendField(reqID);
    }
}

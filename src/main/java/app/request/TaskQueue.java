/*
 * FIFO of ApiResponse items under the instance lock: poll and pop return the oldest item, or null
 * when empty, and push and add append to the end.
 */
package app.request;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {
    List<ApiResponse> items = new ArrayList<>();

    public synchronized ApiResponse poll() {
        if (!items.isEmpty()) {
            return items.remove(0);
        }
        return null;
    }

    public synchronized void push(ApiResponse quote) {
        items.add(quote);
    }
    public ApiResponse pop() {
        return poll();
    }

    public void add(ApiResponse quote) {
        push(quote);
    }

    public synchronized int size() {
        return items.size();
    }
}

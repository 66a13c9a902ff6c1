package events;

/**
 * Something that reports events to its listeners, such as ChartActivity.
 */
public class EventSource {

    public interface Listener {
        void onEvent(EventSource source);
    }
}

package stubs;

/**
 * Stand-in for the app's servers (quote, content, trading, push and 2FA hosts): one small program
 * that listens on 127.0.0.1 and keeps its state in memory. Tests start it in-process with
 * {@link #start()}; {@code main} starts it alone. Each part adds its handlers in a file of its own
 * under stubs/server/stubs and names it in {@link #PARTS}.
 */
public final class StandIn {

    /** One part's handlers: installs its endpoints on the shared servers. */
    public interface Part {
        void install(StandIn standIn) throws Exception;
    }

    /** The parts' handler classes, each implementing {@link Part}. */
    static final String[] PARTS = {
    };

    private static StandIn running;

    private StandIn() {
    }

    public static synchronized StandIn start() throws Exception {
        if (running == null) {
            StandIn standIn = new StandIn();
            for (String part : PARTS) {
                ((Part) Class.forName(part).getDeclaredConstructor().newInstance()).install(standIn);
            }
            running = standIn;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in servers running on 127.0.0.1; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}

package app.flow;

import app.func.a_2;
import app.func.l_2;
import app.func.p_2;
import app.flow.b_2;

/**
 * Static entry points that only delegate to PipeFlows, SourceFlows and Logger.
 */
public final class Flows extends Logger {
    public static b_2 fromPipe(p_2 block) {
        return PipeFlows.create(block);
    }

    public static b_2 fromSource(a_2 disposer, l_2 supplier) {
        return SourceFlows.create(disposer, supplier);
    }

    public static b_2 applyFilter(b_2 source, l_2 transformer) {
        return Logger.applyFilter(source, transformer);
    }
}

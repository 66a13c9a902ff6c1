/*
 * Java-callable wrappers that build Kotlin sequences from a coroutine block, from a seed and a
 * next-value function, or by filtering another sequence.
 */
package app.flow;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Static entry points that only delegate to the kotlin-stdlib sequence builders (SequencesKt).
 */
public final class Flows {
    public static Sequence fromPipe(Function2 block) {
        return SequencesKt.sequence(block);
    }

    /**
     * disposer supplies the first value and supplier maps each value to the next; the sequence
     * ends at the first null either one returns.
     */
    public static <T> Sequence<T> fromSource(Function0<? extends T> disposer, Function1<? super T, ? extends T> supplier) {
        return SequencesKt.generateSequence(disposer, supplier);
    }

    public static Sequence applyFilter(Sequence source, Function1 transformer) {
        return SequencesKt.filter(source, transformer);
    }
}

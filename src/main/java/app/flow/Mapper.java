package app.flow;

import n4.l_2;
import q4.a_2;

/**
 * Subclasses implement mapValue, called once for each incoming value of type T.
 */
public abstract class Mapper<T> {
    public abstract Object mapValue(T v, a_2<? super l_2> cont);
}

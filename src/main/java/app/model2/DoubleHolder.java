/*
 * Mutable holder for one Double, set through setValue; the field itself is package-visible.
 */
package app.model2;

public class DoubleHolder {
    Double value;

    public void setValue(Double value){
        this.value=value;
    }
}

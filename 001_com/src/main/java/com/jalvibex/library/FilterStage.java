package com.jalvibex.library;

/**
 * A sink stage that passes each value through an optional Transformer (which may drop it by
 * returning null) and reports what is kept to an optional ValueListener. The sink counts as open
 * (full) once the transformer says it is ready, so readers stop feeding it.
 */
public abstract class FilterStage implements Sink {

    private Transformer transformer;
    private ValueListener valueListener;

    public void writeTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void writeValueListener(ValueListener valueListener) {
        this.valueListener = valueListener;
    }

    @SuppressWarnings("unchecked")
    protected Object process(Object value) {
        if (transformer != null) {
            value = transformer.transform(value);
        }
        if (value != null && valueListener != null) {
            valueListener.accept(value);
        }
        return value;
    }

    @Override
    public boolean isOpen() {
        return transformer != null && transformer.isReady();
    }
}

/*
 * Base sink that passes each item through an optional transformer, then hands any non-null result
 * to an optional listener; isOpen reports the transformer's readiness as of the last processed
 * item and stays false while no transformer is set.
 */
package com.jalvibex.library;

public abstract class FilteredSink implements Sink {

    private boolean active;
    private Transformer filter;
    private ValueListener listener;

    public void setFilter( Transformer filter )
    {
        this.filter = filter;
    }

    public void setListener( ValueListener listener )
    {
        this.listener = listener;
    }

    @Override
    public boolean isOpen() {
        return active;
    }

    protected Object process( Object item ) {
        if( filter != null ) {
            item = filter.transform( item );
            active = filter.isReady();
        }

        if( listener != null && item != null )
        {
            listener.accept( item );
        }

        return item;
    }
}

package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.exchange.Breadcrumb;

/**
 * obtainContainer may return null, so check it before filling in data. addBreadcrumb also accepts
 * null, so a container can be passed back without a separate check.
 */
@Keep
public interface BreadcrumbConsumer {
    /*
     * Creates an empty container for the breadcrumb data. If maximum allowed number of breadcrumbs was reached
     * then this function has the right to initialize the required number of pooled objects right
     * now and the return them one by one each time this is getter is called.
     *
     * @return object to be filled with data and returned back using addBreadcrumb. Can be null.
    */
    @Nullable
    Breadcrumb obtainContainer();


    /**
     * Attaches the breadcrumb data provided by the user to the ongoing report or saves it till the next report.
     *
     * @param breadcrumb breadcrumb object obtained by a call to obtainContainer.
     */
    void addBreadcrumb(@Nullable final Breadcrumb breadcrumb);
}

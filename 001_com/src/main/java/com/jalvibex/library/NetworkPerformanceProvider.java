package com.jalvibex.library;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.exchange.NetworkEvent;
import com.jalvibex.library.contracts.network.NetworkEventListener;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.contracts.performance.SpanStatus;
import com.jalvibex.library.interception.network.NetworkEventHub;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Network calls seen by the interception layer: each request started while a span is active
 * becomes its child span ("http.client", "METHOD url"), finished when the request completes
 * (with its status), errs or is aborted.
 */
public final class NetworkPerformanceProvider implements PerformanceProvider, NetworkEventListener {
    private final ConcurrentHashMap<String, Span> requests = new ConcurrentHashMap<>();
    private volatile boolean running;

    @NonNull
    @Override
    public String getId() {
        return "network";
    }

    @Override
    public void launch(@NonNull OptionsContainer optionsContainer, @NonNull SpanFactory factory) {
        running = true;
        NetworkEventHub.getInstance().addListener(this);
    }

    @Override
    public void stop() {
        running = false;
        NetworkEventHub.getInstance().removeListener(this);
        requests.clear();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onNetworkEvent(@NonNull NetworkEvent event, boolean isFiltered) {
        String id = event.getId();
        if (id == null || event.getEventType() == null) {
            return;
        }
        switch (event.getEventType()) {
            case RequestStarted: {
                Span parent = JalvibexPerformanceCoordinator.getInstance().getActiveSpan();
                if (parent != null) {
                    requests.put(id, parent.startChildSpan("http.client", event.getMethod() + " " + event.getUrl()));
                }
                break;
            }
            case RequestCompleted: {
                Span span = requests.remove(id);
                if (span != null) {
                    span.setAttribute("http.status_code", event.getResponseCode());
                    span.finish(event.getResponseCode() >= 400 ? SpanStatus.ERROR : SpanStatus.OK);
                }
                break;
            }
            case RequestErrored:
            case RequestAborted: {
                Span span = requests.remove(id);
                if (span != null) {
                    span.finish(event.getEventType() == NetworkEvent.NetworkEventStage.RequestErrored
                            ? SpanStatus.ERROR : SpanStatus.CANCELLED);
                }
                break;
            }
            default:
                break;
        }
    }
}

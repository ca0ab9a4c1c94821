package com.meldelix.core.net;

import com.meldelix.core.net.request.BaseRequest;

import java.util.List;

/**
 * Hook that ConnectionManager calls before it dispatches the requests a client queued in the DB.
 * The client may filter, merge or replace the list; null or an empty list dispatches nothing.
 */
public interface ClientDispatchHandler
{
    /**
     * Returning the argument unchanged dispatches the queue exactly as it was read.
     */
    List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue);
}

/*
 * Lets a view holder carry its Glide request so the request can be found again.
 */
package com.mivorio.dev137436.app255810;

import com.bumptech.glide.request.Request;

/**
 * Keeps the image request that belongs to a view holder.
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}

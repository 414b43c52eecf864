package com.ixlerel.dev14638.app171839;

import com.bumptech.glide.request.Request;

/**
 * Holds the Glide request of a target that has no view of its own.
 */
public class RequestHolder {
    private Request request;

    public void setRequest(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }
}

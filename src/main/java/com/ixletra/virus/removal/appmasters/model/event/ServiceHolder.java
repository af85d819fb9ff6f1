package com.ixletra.virus.removal.appmasters.model.event;

import com.remote.service.RemoteService;

/**
 * Event wrapping a RemoteService.
 */
public class ServiceHolder {
    public RemoteService service;

    public ServiceHolder(RemoteService service) {
        this.service = service;
    }
}

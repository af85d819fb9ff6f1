package com.ixletra.virus.removal.appmasters.model.event;

import com.manager.core.api.Manager;

/**
 * Event wrapping a Manager instance for posting.
 */
public class ManagerWrapper {

    private Manager manager;

    public ManagerWrapper(Manager manager) {
        this.manager = manager;
    }

    public Manager getManager() {
        return manager;
    }

}

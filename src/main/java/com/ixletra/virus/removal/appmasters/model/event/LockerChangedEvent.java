/*
 * Field-less marker posted on the default EventBus by LockerAppDao after a locker row is saved.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class LockerChangedEvent {
}

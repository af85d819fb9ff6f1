/*
 * Field-less event; only the class identity matters to receivers.
 */
package com.ixletra.virus.removal.appmasters.model.event;

public class UsageAccessRevokedEvent {
}

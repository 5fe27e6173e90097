/*
 * Carries a package name and an update trigger over EventBus.
 */
package com.callelio.nativstore.bus.events;

import com.callelio.nativstore.util.UpdateSections;

/**
 * Update one installed app.
 */
public final class UpdateRequestEvent {
    public final String packageName;
    /**
     * Travels unchanged with the package name to the event's handler.
     */
    public final UpdateSections.Triggers.UpdateTrigger trigger;

    public UpdateRequestEvent(String packageName, UpdateSections.Triggers.UpdateTrigger trigger) {
        this.packageName = packageName;
        this.trigger = trigger;
    }
}

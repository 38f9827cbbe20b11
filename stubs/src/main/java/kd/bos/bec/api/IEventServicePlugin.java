/*
 * Stand-in for the platform's IEventServicePlugin: the interface of an event service plug-in.
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    default Object handleEvent(KDBizEvent evt) {
        return null;
    }
}

/*
 * Stand-in for the platform's KDBizEvent: a business event handed to an event service plug-in.
 */
package kd.bos.bec.model;

public class KDBizEvent {
}

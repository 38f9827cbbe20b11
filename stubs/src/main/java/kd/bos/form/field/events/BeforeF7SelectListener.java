/*
 * Stand-in for the platform's BeforeF7SelectListener: hears that an F7 selection is about to open.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}

/*
 * Stand-in for the platform's IFormPlugin: a plug-in of a form.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}

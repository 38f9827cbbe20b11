/*
 * Stand-in for the platform's BizAppServiceHelp: the app that owns a form, from the "app" of the
 * entity's definition.
 */
package kd.bos.servicehelper.devportal;

import standin.Meta;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        return Meta.entity(formNumber).getDefinition().path("app").asText(null);
    }
}

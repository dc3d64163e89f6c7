package kd.bos.mc.utils;

import kd.bos.form.IFormView;

/**
 * Helpers of the main page's tabs.
 */
public class MainPageUtils {

    /**
     * Shows the title on the form's tab.
     */
    public static void setFormTitle(IFormView view, String title) {
        view.executeClientCommand("setCaption", title);
    }
}

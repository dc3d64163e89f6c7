package kd.bos.mc.upgrade.flow.service;

import kd.bos.form.IFormView;

/**
 * One step (tab) of the upgrade wizard (mc_upgrade): the page embedded for it, the tab after it, and the moves.
 * Going on keeps the step's choices in the wizard's page cache for the steps after it.
 */
public interface IUpgradeFlow {

    /** The wizard's view and the page id of the page embedded for the step. */
    void initialize(IFormView wizardView, String childPageId);

    /** The page embedded for the step. */
    IFormView getView();

    String getCurrentTab();

    String getNextTab();

    void next();

    void previous();

    /** Runs an operation of the step's page (validate, export). */
    void customOp(String operateKey);
}

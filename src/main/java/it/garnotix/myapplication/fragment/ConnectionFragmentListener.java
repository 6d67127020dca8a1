package it.garnotix.myapplication.fragment;

/**
 * What the connection screen asks of its activity.
 */
public interface ConnectionFragmentListener {

    /**
     * Sends one selection to the machine: key id and key value.
     */
    void selectionClicked(int keyId, int keyValue);

    /**
     * A product key (0 = first) pressed after preselection 1 or 2, or with none (null).
     */
    void selectionAndPreselectionClicked(Integer preselectionIndex, int keyId);

    void disconnectClicked();
}

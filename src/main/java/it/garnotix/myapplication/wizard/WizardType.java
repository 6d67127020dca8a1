package it.garnotix.myapplication.wizard;

/**
 * The wizards ScreenSlidePagerActivity shows (extra WIZARD_TYPE).
 */
public enum WizardType {
    WELCOME,
    CREATE_WALLET,
    WALLET_CREATED
}

package it.garnotix.myapplication.user_agreement_privacy;

/**
 * The user's last answer to the user agreement / privacy policy dialogs, stored by name under the
 * preference PRIVACY_ACCEPTANCE_STATUS.
 */
public enum PrivacyAcceptanceStatus {
    ACCEPTED_ALL,
    DECLINED_ALL,
    DECLINED_PRIVACY,
    DECLINED_USER_AGREEMENT,
    ASK_LATER_ALL,
    ASK_LATER_USER_AGREEMENT,
    ASK_LATER_PRIVACY
}

/*
 * Holds a user id, a new email address and an integer status, exposed through getters only, so the
 * no-argument constructor leaves them null, null and zero.
 */
package it.garnotix.myapplication.dto;

public class ChangeEmailConfirmationDTO {
    private Long userId;
    private String newEmail;
    private int status;

    public ChangeEmailConfirmationDTO() {
    }

    public Long getUserId() {
        return userId;
    }

    public String getNewEmail() {
        return newEmail;
    }

    public int getStatus() {
        return status;
    }
}

/*
 * Carries a status string, an int error code and an int array of recharge values, each set and
 * read through plain accessors.
 */
package it.garnotix.myapplication.dto;

public class RechargeSizesResponseDTO {
    private String status;
    private int error;
    private int[] recharges;

    public RechargeSizesResponseDTO() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setError(int error) {
        this.error = error;
    }

    /**
     * The array reference is stored as given and returned as is, so later changes to the caller's
     * array show through getRecharges.
     */
    public void setRecharges(int[] recharges) {
        this.recharges = recharges;
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

    public int[] getRecharges() {
        return recharges;
    }
}

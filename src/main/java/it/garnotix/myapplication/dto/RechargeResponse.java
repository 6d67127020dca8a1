/*
 * Mutable bean for one recharge entry: an int type and amount, a used flag, an id, a creation date
 * and the sender's email, each with a plain setter and getter.
 */
package it.garnotix.myapplication.dto;

public class RechargeResponse {
    private int type;
    private int amount;
    private boolean used;
    /**
     * The id and creation date are boxed Longs and stay null until set, so callers must check
     * before unboxing; the primitive fields cannot signal absence and default to zero or false.
     */
    private Long rechargeId;
    private Long creationDate;
    private String emailSender;

    public RechargeResponse() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public void setRechargeId(Long rechargeId) {
        this.rechargeId = rechargeId;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public void setEmailSender(String emailSender) {
        this.emailSender = emailSender;
    }

    public int getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isUsed() {
        return used;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public Long getCreationDate() {
        return creationDate;
    }

    public String getEmailSender() {
        return emailSender;
    }
}

package it.garnotix.myapplication.dto;

/**
 * Data of an info push (type 10); its title comes from the notification part of the message.
 */
public class FirebaseInfoMessageDTO {
    private int type;
    private String message;
    private String merchant;

    public FirebaseInfoMessageDTO() {
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getMerchant() {
        return merchant;
    }
}

package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * The part of the userInfoWithWallets answer read through Gson: for each wallet, the password
 * (nfcPwd) and acknowledge (nfcAck) of the NFC tags of its machines, as hex text. The rest of the
 * answer is read directly from the JSON.
 */
public class UserInfoWithWalletResponseDTO {
    private List<WalletDTO> wallets;

    public UserInfoWithWalletResponseDTO() {
    }

    public List<WalletDTO> getWallets() {
        return wallets;
    }

    public static class WalletDTO {
        private int accountId;
        private String nfcPwd;
        private String nfcAck;

        public WalletDTO() {
        }

        public int getAccountId() {
            return accountId;
        }

        public String getNfcPwd() {
            return nfcPwd;
        }

        public String getNfcAck() {
            return nfcAck;
        }
    }
}

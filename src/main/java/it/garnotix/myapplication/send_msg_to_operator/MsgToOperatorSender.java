package it.garnotix.myapplication.send_msg_to_operator;

// Implementata dall'activity che invia il messaggio per il wallet scelto
    public interface MsgToOperatorSender{
        /**
         * walletId is the id of the wallet the user picked in OperatorChoiceFragment.
         */
        void sendMsgForWallet(int walletId);
}

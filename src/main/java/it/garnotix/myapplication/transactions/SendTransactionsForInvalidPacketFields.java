package it.garnotix.myapplication.transactions;

public class SendTransactionsForInvalidPacketFields extends SendTransactionsTaskFields {

    public SendTransactionsForInvalidPacketFields() {
        super(SendTransactionsTaskAction.INVALID_PACKET_FOUND);
    }
}

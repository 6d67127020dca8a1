package it.garnotix.myapplication.transactions;

public class PercentDiscountDeactivationOnBleConnectionFields extends SendTransactionsTaskFields {

    public PercentDiscountDeactivationOnBleConnectionFields() {
        super(SendTransactionsTaskAction.PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION);
    }
}

/*
 * Defines the app's shared constants: string keys and values, HTTPS endpoint templates, and a few
 * integer type codes. Every member is static final, so nothing here changes at run time and no
 * call order matters. Templates carry java.util.Formatter placeholders (%s, %d, %1$s) and become
 * concrete endpoints only after String.format fills them, so callers must pass arguments in
 * placeholder order and of a matching type. The only derived values are the callback URL and the
 * authorization URL built from it; all other members are literals, and javac inlines them into the
 * classes that reference them.
 */
package it.garnotix.myapplication.util;

/**
 * Has no instance fields or methods, so it holds no state of its own. It is used only through its
 * static members.
 */
public class Constants {

    /**
     * Every String constant here is a compile-time constant, so classes that read it get the
     * literal copied in at compile time. After editing a value, those classes must be recompiled
     * as well, or they keep the old text.
     */
    public static final String PREFERENCES_FILE_NAME = "myPreferences";

    public static final String WIZARD_WAS_SHOWN = "WIZARD_WAS_SHOWN";

    public static final String CREATE_WALLET_WIZARD_JUST_SHOWN = "CREATE_WALLET_WIZARD_JUST_SHOWN";

    public static final String WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD = "WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD";

    public static final String FRONT_END_BONUS_NOTIFICATION_RECEIVED = "FRONT_END_BONUS_NOTIFICATION_RECEIVED";

    public static final String P2P_NOTIFICATION_RECEIVED = "P2P_NOTIFICATION_RECEIVED";

    public static final String P2P_SELECTABLE_WALLETS_IDS = "P2P_SELECTABLE_WALLETS_IDS";

    public static final String P2P_SELECTABLE_WALLETS_STRINGS = "P2P_SELECTABLE_WALLETS_STRINGS";

    public static final String P2P_TAPPED_RECHARGE_ID = "P2P_TAPPED_RECHARGE_ID";

    public static final String INFO_NOTIFICATION_RECEIVED = "INFO_NOTIFICATION_RECEIVED";

    public static final String PROMOTION_NOTIFICATION_RECEIVED = "PROMOTION_NOTIFICATION_RECEIVED";

    public static final String UNKNOWN_NOTIFICATION_RECEIVED = "UNKNOWN_NOTIFICATION_RECEIVED";

    public static final String TAPPED_NOTIFICATION_RECHARGE_ID = "TAPPED_NOTIFICATION_RECHARGE_ID";

    public static final String ACCESS_TOKEN = "access_token";

    /**
     * The string value, not the constant's name, is what any lookup matches. Here the name says
     * user id but the key is the bare string "id", so renaming the constant is harmless while
     * editing the string changes the key itself.
     */
    public static final String USER_ID = "id";

    public static final String BALANCE = "balance";

    public static final String USER_FIRST_NAME = "firstName";

    public static final String USER_LAST_NAME = "lastName";

    public static final String USER_EMAIL = "email";

    public static final String USER_GENDER = "user_gender";

    public static final String USER_PHOTO_PATH = "userPhoto";

    public static final String BIRTHDATE_DAY = "BIRTHDATE_DAY";

    public static final String BIRTHDATE_MONTH = "BIRTHDATE_MONTH";

    public static final String BIRTHDATE_YEAR = "BIRTHDATE_YEAR";

    public static final String AVAILABLE_PROMOTION_TYPE = "AVAILABLE_PROMOTION_TYPE";

    public static final String USER_PROMOTIONS =
            "https://wallet-api.example/wallet/v7/promotions/merchant/%s"; // %s -> merchantId

    /**
     * String.format inserts the single %s argument exactly as given, with no URL encoding. The
     * caller must therefore pass a value that is already valid as a path segment.
     */
    public static final String SELFBLUE_SEND_BACKUP_TRANSACTIONS =
            "https://wallet-api.example/wallet/v3/accounts/transactions/recovery/%s";

    public static final String MACHINE_ID = "machineId";

    public static final String MERCHANT_ID = "merchantId";

    /**
     * The name and the value differ here, as they also do for PREF_MOBILE_UUID below. Any search
     * for the key's text has to use the quoted value.
     */
    public static final String APP_INSTANCE_ID = "PREF_UNIQUE_ID";

    public static final String PREF_MOBILE_UUID = "PREF_MOBILE_ID";

    public static final String URL_LOGIN = "URL_LOGIN";

    public static final String RESPONSE_BODY = "response_body";

    public static final String STATUS_CODE = "status_code";

    /**
     * The constant's name mentions a wallet, but its value is "accountId". The value is the string
     * that any map or JSON lookup will match.
     */
    public static final String WALLET_ID = "accountId";

    public static final String USER_PHOTO_WAS_UPDATED = "userPhotoUpdated";

    public static final String ORIGINAL_DEVICE_NAME = "ORIGINAL_DEVICE_NAME";

    public static final String DEVICE_READABLE_NAME = "DEVICE_NAME"; // nome DEL DEVICE

    public static final String DECIMAL_PLACES = "decimalPlaces"; // numero di cifre decimali

    public static final String CURRENCY = "currency"; // valuta

    public static final String MAX_CHARGE = "maxCharge"; // massimale che posso caricare sul conto

    /**
     * This template takes exactly one %s. For example, String.format with the argument "12"
     * replaces the trailing %s and yields the same address ending in /activity/12.
     */
    public static final String SELFBLUE_GET_MONTHLY_TOTALS =
            "https://wallet-api.example/wallet/v1/accounts/activity/%s";

    /**
     * These are plain uppercase identifiers. Comparisons with String.equals are case-sensitive, so
     * a lowercase value would match none of these five.
     */
    public static final String SERVICE_BRAINTREE = "BRAINTREE";
    public static final String SERVICE_STRIPE = "STRIPE";
    public static final String SERVICE_PAYPAL = "PAYPAL";
    public static final String SERVICE_SATISPAY = "SATISPAY";
    public static final String SERVICE_ZETA = "ZETA";

    public static final String SELFBLUE_PAYPAL_RECHARGE_SIZES =
            "https://wallet-api.example/braintree/v1/paypal/recharges/merchant/%s";
    // %s -> merchantId. Recharge sizes di Paypal: arrays di interi, che sono le
    // ricariche possibili

    public static final String SELFBLUE_PAYPAL_CREATE_PAYMENT =
            "https://wallet-api.example/braintree/v1/paypal/payment/create";

    public static final String SELFBLUE_PAYPAL_EXECUTE_PAYMENT =
            "https://wallet-api.example/braintree/v3/paypal/payment/execute";

    /**
     * Like the recharge-size templates around it, this expects one %s argument. Calling
     * String.format with no argument throws MissingFormatArgumentException rather than leaving the
     * placeholder in place.
     */
    public static final String SELFBLUE_FETCH_BRAINTREE_CLIENT_TOKEN =
            "https://wallet-api.example/braintree/v1/token/%s";
    public static final String SELFBLUE_BRAINTREE_RECHARGE_SIZES =
            "https://wallet-api.example/braintree/v1/recharges/merchant/%s"; // %s -> merchant id.
    // Recharge sizes di Braintree: le ricariche possibili con Braintree
    public static final String SELFBLUE_BRAINTREE_CHECKOUT_URL =
            "https://wallet-api.example/braintree/v3/checkout";

    public static final String SELFBLUE_SATISPAY_RECHARGE_SIZES =
            "https://wallet-api.example/braintree/v1/satispay/recharges/merchant/%s";
    // %s -> merchantId. Recharge sizes di Satispay:
    // arrays di interi, che sono le ricariche possibili

    public static final String SELFBLUE_SATISPAY_CHECKOUT =
            "https://wallet-api.example/braintree/v1/satispay/checkout";

    public static final String SELFBLUE_SATISPAY_GET_RECHARGE_STATUS =
            "https://wallet-api.example/braintree/v1/satispay/transactions/approved/%s";

    /**
     * These two are short camel-case keys rather than endpoints. They sit beside the endpoint
     * templates but contain no placeholder.
     */
    public static final String BRAINTREE_GET_TOKEN = "braintreeGetToken";
    public static final String BRAINTREE_GET_PAYMENT_METHODS = "braintreeGetPaymentMethods";

    public static final String SINGLE_MESSAGE = "message";

    public static final String SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS = "SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS";

    public static final String SEND_MSG_SELECTABLE_WALLETS_IDS = "SEND_MSG_SELECTABLE_WALLETS_IDS";

    public static final String MERCHANT_NAME = "merchantName";

    public static final String PASSWORD_SYSTEM_GENERATED = "PASSWORD_SYSTEM_GENERATED";

    public static final String PHONE_NUMBER_MESSAGE = "PHONE_NUMBER_MESSAGE";

    public static final String MERCHANT_MESSAGE = "merchantMessage";

    public static final String DEFAULT_MESSAGE = "defaultMessage";

    public static final String TYPE_OF_MESSAGE = "TYPE_OF_MESSAGE";

    public static final String FIRST_OPERATOR = "FIRST_OPERATOR";

    public static final String SECOND_OPERATOR = "SECOND_OPERATOR";

    public static final String LAST_NOTIFY_APP_UPDATE = "LAST_NOTIFY_APP_UPDATE";

    public static final String MAX_CHARGE_WALLET = "MAX_CHARGE_WALLET";

    public static final String NUMBER_OF_WALLETS = "NUMBER_OF_WALLETS";

    public static final String OPERATOR_NAME = "OPERATOR_NAME";

    public static final String CUP_OF_COFFEE = "☕";

    public static final String BRAINTREE_OK = "BraintreeOK";

    public static final String QR_CODE_OK = "qrCodeOk";

    /**
     * These seven ints are distinct: 1 to 6, then 10, with 7 to 9 unused. A switch over them
     * therefore needs a default branch for any other value.
     */
    public static final int FIREBASE_TYPE_RICARICA_DA_GESTORE = 1;

    public static final int FIREBASE_TYPE_RIMBORSO_DA_GESTORE = 2;

    public static final int FIREBASE_TYPE_RICARICA_P2P = 3;

    public static final int FIREBASE_TYPE_PROMOZIONE_GIORNALIERA = 4;

    public static final int FIREBASE_TYPE_PROMOZIONE_SETTIMANALE = 5;

    public static final int FIREBASE_TYPE_PROMOZIONE_MENSILE = 6;

    public static final int FIREBASE_TYPE_INFO = 10;

    public static final String SEND_TRANSACTIONS_FROM_NOTIFICATIONS = "SYNC_NOTIFICATION";

    public static final String SEND_TRANSACTIONS_FROM_PROMOTION_NOTIFICATION = "SYNC_PROMOTION_NOTIFICATION";

    /**
     * The four task-status keys for this group differ only in their suffix. The QR code group
     * below uses the same suffixes, so a key picks out both the flow and the status class.
     */
    public static final String BRAINTREE_TASK_STATUS_409 = "BRAINTREE_TASK_STATUS_409";

    public static final String BRAINTREE_TASK_STATUS_400_401 = "BRAINTREE_TASK_STATUS_400_401";

    public static final String BRAINTREE_TASK_STATUS_500 = "BRAINTREE_TASK_STATUS_500";

    public static final String BRAINTREE_TASK_STATUS_UNEXPECTED = "BRAINTREE_TASK_STATUS_UNEXPECTED";

    public static final String QR_CODE_TASK_STATUS_409 = "QR_CODE_TASK_STATUS_409";

    public static final String QR_CODE_TASK_STATUS_400_401 = "QR_CODE_TASK_STATUS_400_401";

    public static final String QR_CODE_TASK_STATUS_500 = "QR_CODE_TASK_STATUS_500";

    public static final String QR_CODE_TASK_STATUS_UNEXPECTED = "QR_CODE_TASK_STATUS_UNEXPECTED";

    public static final String USERNAME = "userName";

    public static final String SERVER_ERROR = "server_error";

    public static final String REGISTRATION = "registration";

    public static final String PAIRED_ACCESS_PACKET = "PAIRED_ACCESS_PACKET";

    public static final String DONT_ASK_AGAIN_GPS = "DONT_ASK_AGAIN_GPS";

    public static final String DATE_SELECTED = "dateSelected";

    public static final String LAST_NOTIFY_POLICY_CHANGES_DATE = "LAST_NOTIFY_POLICY_CHANGES_DATE";

    public static final String USERNAME_FOR_PASSWORD_RECOVERY = "USERNAME_FOR_PASSWORD_RECOVERY";

    /**
     * The first placeholder is %d, so it needs an integral argument such as an int or a long.
     * Passing a String throws IllegalFormatConversionException. The second placeholder is %s. For
     * example, String.format(USER_AGREEMENT_ACCEPTED, 42, "true") puts 42 after /users/ and "true"
     * at the end.
     */
    public static final String USER_AGREEMENT_ACCEPTED =
            "https://wallet-api.example/wallet/v4/users/%d/user-conditions/%s";

    /**
     * This uses the same %d then %s argument order and types as the template above; only the path
     * segment between them differs.
     */
    public static final String USER_AGREEMENT_AND_PRIVACY_ACCEPTED =
            "https://wallet-api.example/wallet/v4/users/%d/user-conditions-and-privacy/%s";

    public static final String PRIVACY_ACCEPTED =
            "https://wallet-api.example/wallet/v4/users/%d/privacy/%s";

    public static final String HAS_LOYALTY_CARD = "HAS_LOYALTY_CARD";

    public static final String SELFBLUE_LOGIN_URL =
            "https://wallet-api.example/uaa/login";

    public static final String SELFBLUE_REGISTER_URL =
            "https://wallet-api.example/uaa/user/registration";

    public static final String SELFBLUE_DELETE_ACCOUNT =
            "https://wallet-api.example/wallet/v1/user/%s";

    public static final String SELFBLUE_CHANGE_PASSWORD =
            "https://wallet-api.example/uaa/user/password";

    public static final String SELFBLUE_PASSWORD_RECOVERY =
            "https://wallet-api.example/uaa/user/passwordRecovery";

    public static final String SELFBLUE_RESET_TOKEN =
            "https://wallet-api.example/uaa/user/resetToken";

    /**
     * This has no placeholder and ends in a slash, so String.format would return it unchanged. Any
     * segment after the slash has to be appended by concatenation. The confirmation endpoint below
     * has the same shape.
     */
    public static final String SELFBLUE_CHANGE_EMAIL_ADDRESS =
            "https://wallet-api.example/wallet/v1/user/email/change/";

    public static final String SELFBLUE_CHANGE_EMAIL_ADDRESS_CONFIRMATION =
            "https://wallet-api.example/wallet/v1/user/email/change/confirm/";

    /**
     * These two private parts are visible only inside this class. Outside code sees them only
     * through the combined callback URL.
     */
    private static final String OAUTH_CALLBACK_SCHEME = "walletservercallback";

    private static final String OAUTH_CALLBACK_HOST = "walletapp.example";

    /**
     * Concatenating two constants is itself a constant expression, so the scheme, "://" and the
     * host are joined at compile time. Editing either private part changes this value and the
     * authorization URL that embeds it.
     */
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

    /**
     * The callback URL is spliced into the query string as-is, without percent-encoding, and the
     * string contains no % of its own. It is a finished value that needs no String.format call.
     */
    public static final String SELFBLUE_GET_CSRF_TOKEN_URL =
            "https://wallet-api.example/uaa/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=" + OAUTH_CALLBACK_URL + "&scope=UAPP&response_type=token";

    public static final String SELFBLUE_PAYMENT_METHOD_LIST =
            "https://wallet-api.example/braintree/v2/payment/type/%s";

    public static final String SELFBLUE_PAYPAL_CHECKOUT =
            "https://wallet-api.example/uaa/paypal/checkout";

    public static final String SELFBLUE_SATISPAY_GET_NEW_PACKET =
            "https://wallet-api.example/braintree/v3/satispay/balance";

    public static final String SELFBLUE_SEND_P2P_BONUS =
            "https://wallet-api.example/wallet/v3/accounts/p2p/send/%s";

    public static final String FIDELITY_POINTS_DETAILS =
            "https://wallet-api.example/wallet/v5/accounts/%s/fidelity-card"; // %s -> accountId

    public static final String FIDELITY_CARD_RECHARGES_LIST =
            "https://wallet-api.example/wallet/v5/accounts/%s/fidelity-card/recharges"; // %s -> walletId

    public static final String WALLET_ID_SATISPAY = "WALLET_ID_SATISPAY";

    public static final String WALLET_ID_STRIPE = "WALLET_ID_STRIPE";

    public static final String SELECTED_BRAINTREE_AMOUNT = "SELECTED_BRAINTREE_AMOUNT";

    public static final String SELECTED_QR_CODE_AMOUNT = "SELECTED_QR_CODE_AMOUNT";

    public static final String HTTP_STATUS_CODE_UNEXPECTED = "http_status_code_unexpected";

    public static final String ERROR_409_NEW_FLUX = "409Flux";

    public static final String SELFBLUE_GET_ACCEPTED_PAYMENT_METHODS =
            "https://wallet-api.example/braintree/v1/paymentMethods/%s";

    public static final String SELFBLUE_ACTIVATE_WALLET =
            "https://wallet-api.example/wallet/v7/accounts";

    /**
     * This takes one %s for the wallet, placed in the middle of the path. The argument must not
     * contain a slash, or it would add path segments.
     */
    public static final String SELFBLUE_ENABLE_MACHINE_GROUP =
            "https://wallet-api.example/wallet/v3/accounts/%s/policy/qrcode"; // %s -> walletId

    public static final String SELFBLUE_QRCODE =
            "https://wallet-api.example/wallet/v3/accounts/%s/qrCode"; // %s -> walletId

    public static final String SELFBLUE_ZETA_BALANCE =
            "https://wallet-api.example/braintree/v3/zeta/balance";

    public static final String SELFBLUE_SEND_TOKEN_FIREBASE =
            "https://wallet-api.example/wallet/v1/accounts/notification/token";

    public static final String SELFBLUE_SEND_TRANSACTIONS_AND_GET_MERCHANT_BONUSES =
            "https://wallet-api.example/wallet/v8/accounts/%s/requests"; // %s -> walletId

    /**
     * %1$s refers explicitly to the first argument. Extra arguments passed to String.format are
     * ignored rather than rejected.
     */
    public static final String SELFBLUE_SEND_MSG_TO_THE_OPERATOR =
            "https://wallet-api.example/wallet/v2/accounts/%1$s/notification"; // %1$s -> walletId

    public static final String SATISPAY_SERVICE_USED = "SATISPAY_SERVICE_USED";

    public static final String STRIPE_SERVICE_USED = "STRIPE_SERVICE_USED";

    /**
     * The two explicit indices fix the order: the first argument fills the segment after /receive/
     * and the second the segment after /recharge/. Swapping the arguments silently swaps the two
     * segments.
     */
    public static final String SELFBLUE_REDEEM_P2P_BONUS_URL =
            "https://wallet-api.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s";

    public static final String REMIND_LATER_DATE = "REMIND_LATER_DATE";

    public static final String FORCE_RESET_PASSWORD = "FORCE_RESET_PASSWORD";

    public static final String HTTP_ERROR_400_OR_401 = "HTTP_ERROR_400_OR_401";

    /**
     * Like the other single-%s service templates, this expects one argument inserted verbatim at
     * the end of the path.
     */
    public static final String STRIPE_GET_PUBLISHABLE_KEY =
            "https://wallet-api.example/braintree/v1/stripe/public-key/%s";

    public static final String STRIPE_GET_PAYMENT_INTENT =
            "https://wallet-api.example/braintree/v1/stripe/payment";

    public static final String STRIPE_GET_RECHARGE_STATUS =
            "https://wallet-api.example/braintree/v1/stripe/transactions/succeeded/%s";

    public static final String STRIPE_UPDATE_WALLET =
            "https://wallet-api.example/braintree/v1/stripe/balance";

    public static final String SELFBLUE_ZETA_SUCCESS =
            "https://wallet-api.example/uaa/zeta/success";

    public static final String SELFBLUE_ZETA_CHECKOUT =
            "https://wallet-api.example/braintree/v1/zeta/checkout";

    public static final String SELFBLUE_ZETA_FAILURE =
            "https://wallet-api.example/uaa/zeta/failure";

    public static final String THERE_IS_A_PENDING_ZETA_PAYMENT = "THERE_IS_A_PENDING_ZETA_PAYMENT";

    public static final String EARNED_POINTS = "EARNED_POINTS";

    public static final String LOYALTY_PROGRAM_DATA = "LOYALTY_PROGRAM_DATA";

    public static final String LOYALTY_CARD_DATA = "LOYALTY_CARD_DATA";

    public static final String WIZARD_TYPE = "WIZARD_TYPE";

    /**
     * This template points to a different host from every other endpoint here. Its %s fills a
     * query parameter, and String.format does not escape characters such as & or spaces in the
     * argument.
     */
    public static final String SPEAK_MACHINE_INFO = "https://machine-info.example/v1/info?tag=%s";

    /**
     * This has no public modifier, so it is package-private and visible only within this util
     * package. Formatting it with one argument yields one key per argument; for example, the
     * argument "7" gives SOCIAL_DRINKS_EXPIRATION_TIME_7.
     */
    static final String SOCIAL_DRINKS_EXPIRATION_TIME = "SOCIAL_DRINKS_EXPIRATION_TIME_%s";

    public static final String NFC_CREDENTIALS = "NFC_CREDENTIALS";

    /**
     * The last key. Like most plain keys here, its value repeats its own name, so the key text can
     * be found by searching for the constant's name.
     */
    public static final String PRIVACY_ACCEPTANCE_STATUS = "PRIVACY_ACCEPTANCE_STATUS";

}

package com.briribex.android.animationdesk.iaputil;

/**
 * Shared constants for purchase requests, and the enum of known products.
 */
public class IabUtil {

    /** Global const indicate it is unknown status */
    public static final int ERROR_CODE_UNKNOWN = -1;

    /** Global const indicate normal http status */
    public static final int HTTP_OK_CODE = 200;

    public static final boolean DEBUG = false;

    /** SKU String of google play store for remove/upgrade of animationdesk */
    private static final String SKU_ADS = "com.briribex.animationdesk_android.upgrade";

    /** SKU String of google play store for monthly auto renew subscription of 2G cloud storage */
    private static final String SKU_CLOUD_STORAGE_2G_MONTHLY =
            "com.briribex.animationdesk_android.sub_2g_storage_monthly";

    /** SKU String of google play store for yearly auto renew subscription of 2G cloud storage */
    private static final String SKU_CLOUD_STORAGE_2G_YEARLY =
            "com.briribex.animationdesk_android.sub_2g_storage_yearly";

    /** SKU String of google play store for unknown SKU String */
    private static final String SKU_UNKNOWN = "unknown";

    /** RequestSN const for SKU_ADS */
    private static final int IAB_REQUEST_SN_ADS = 10001;

    /** RequestSN const for SKU_CLOUD_STORAGE_2G_MONTHLY */
    private static final int IAB_REQUEST_SN_CLOUD_STORAGE_2G_MONTHLY = 10002;

    /** RequestSN const for SKU_CLOUD_STORAGE_2G_YEARLY */
    private static final int IAB_REQUEST_SN_CLOUD_STORAGE_2G_YEARLY = 10003;

    /** RequestSN const for unknown product */
    private static final int IAB_REQUEST_SN_UNKNOWN = -1;

    /**
     * enum of known SKU used in process this app
     */
    public enum IabProduct {
        /**
         * Only the two subscriptions have isMonitorByCloud set to true.
         */
        RemoveADs(
                SKU_ADS,
                IAB_REQUEST_SN_ADS,
                false
        ),

        CLOUD_STORAGE_2G_MONTHLY(
                SKU_CLOUD_STORAGE_2G_MONTHLY,
                IAB_REQUEST_SN_CLOUD_STORAGE_2G_MONTHLY,
                true
        ),

        CLOUD_STORAGE_2G_YEARLY(
                SKU_CLOUD_STORAGE_2G_YEARLY,
                IAB_REQUEST_SN_CLOUD_STORAGE_2G_YEARLY,
                true
        ),

        UnknownProduct(
                SKU_UNKNOWN,
                IAB_REQUEST_SN_UNKNOWN,
                false
        );

        // Const array to avoid new creation of array
        private static final IabProduct[] values = values();

        private String skuName = "";
        private int requestSN = 0;
        private boolean isMonitorByCloud = false;
        /**
         * Mutable state on an enum constant is shared by the whole process. initIabProductStatus
         * resets it to false for every product.
         */
        private boolean isBought = false;

        IabProduct(String name, int sn, boolean isMonitor) {
            skuName = name;
            requestSN = sn;
            isMonitorByCloud = isMonitor;
        }

        public String getSkuName() {
            return skuName;
        }

        public int getRequestSN() {
            return requestSN;
        }

        public boolean isMonitorByCloud() {
            return isMonitorByCloud;
        }

        public boolean isBought() { return isBought; }

        public void setIsBought(boolean status) { isBought = status; }

        public static void initIabProductStatus() {
            for (IabProduct item : values) { item.isBought = false; }
        }

        /**
         * The first match wins, so request numbers must stay unique across products.
         */
        public static IabProduct getIabProductByRequestSN(int sn) {
            for (IabProduct item : values) {
                if (item.requestSN == sn) return item;
            }
            return UnknownProduct;
        }

        /**
         * A null sku matches nothing, because equals(null) is false, so it yields UnknownProduct.
         */
        public static IabProduct getIabProductBySkuName(String sku) {
            for (IabProduct item : values) {
                if (item.skuName.equals(sku)) return item;
            }
            return UnknownProduct;
        }
    }

    /** Base URL of the purchase server */
    public static String SERVER_URL = "https://iap-center.example";

    /** URL String for get items */
    public static final String URL_GET_PRODUCT = SERVER_URL + "/api/v4/items";

    /** URL String for verify in-app-purchase result */
    public static final String URL_VERIFY_IAB_RESULT = SERVER_URL + "/api/v4/play";

    /** URL String for get user's bought service */
    public static final String URL_GET_BOUGHT_SERVICES = SERVER_URL + "/api/v4/services";

    /** URL Key of OPTION map for HTTP POST for access_token */
    public static final String KEY_ACCESS_TOKEN = "access_token";

    /** URL Key of OPTION map for HTTP POST for boundle_id */
    public static final String KEY_BOUNDLE_ID = "bundle_id";

    /** URL Key of OPTION map for HTTP POST for purchase_data */
    public static final String KEY_PURCHASE_DATA = "purchase_data";

    /** URL Key of OPTION map for HTTP POST for data_signature */
    public static final String KEY_DATA_SIGNATURE = "data_signature";

    /** Key String for product id */
    public static final String KEY_PRODUCT_ID = "product_id";

    /** Key String for receipts */
    public static final String KEY_RECEIPTS = "receipts";

    /** Key String for KMStatus in JSONObject returned by the verify server */
    public static final String KEY_VERIFY_RESULT_KMSTATUS = "KMStatus";

    /** Key String for CloudService in JSONObject returned by the verify server */
    public static final String KEY_VERIFY_RESULT_CLOUDSERVICE = "CloudService";

    /** Key String for end_of_date in JSONObject returned by the verify server */
    public static final String KEY_VERIFY_RESULT_END_OF_DATE = "end_of_date";
}

package sdk.data.enums.wifi

/** 802.11 generation: Wi-Fi 4 (n), 5 (ac), 6 (ax), 7 (be). */
enum class WiFiStandard {
    WIFI_4,
    WIFI_5,
    WIFI_6,
    WIFI_7,
    UNKNOWN
}

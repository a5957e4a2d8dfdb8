package com.drasario

class AdvertisingApplication {
    companion object {
        fun onCreate() {}

        fun shouldShareLocationData(shouldShare: Boolean): Boolean {
            return true
        }
    }
}

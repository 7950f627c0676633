// Stand-in for the Tap to Pay SDK's configuration type (payment SDK, not served). Only the vendor
// TapToPayService names it, as the return type of its native members.
package com.fenvevo.taptopay.util

class SdkConfig

// Stand-in for the Tap to Pay SDK's token source (payment SDK, not served): the SDK asks it for
// the current access token on each request.
package com.fenvevo.taptopay.auth

interface AuthTokenProvider {
    fun getAccessToken(): String
}

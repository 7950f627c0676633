package io.qualezo.sunmi.sumup

import com.fenvevo.taptopay.auth.AuthTokenProvider

private class LoginTokenProvider : AuthTokenProvider {
  /**
   * Reads the current token on every request; throws IllegalStateException when none is stored.
   */
  override fun getAccessToken(): String = SumUpTapToPay.token ?: error("Required value was null.")
}

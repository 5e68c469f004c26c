package com.pelsanex.app

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

// Retry policy for transient network failures and their user-facing reasons.
object NetworkRetry {
    const val MAX_ATTEMPTS = 3
    const val INITIAL_BACKOFF_MS = 2_000L
    const val FINAL_PASS_BACKOFF_MS = 5_000L

    /**
     * SSLException is an IOException, so it is excluded here; secure-connection failures are never
     * retried.
     */
    fun transient(e: Throwable): Boolean = e is UnknownHostException ||
        e is SocketTimeoutException || (e is IOException && e !is SSLException)

    /**
     * Branch order matters: SSLException must match before the general IOException case.
     */
    fun reason(e: Throwable): String = when (e) {
        is UnknownHostException -> "Network DNS lookup failed"
        is SocketTimeoutException -> "Network read/connect timeout"
        is SSLException -> "Secure connection failed, not retried"
        is IOException -> "Network I/O failed"
        else -> "Request failed: ${e::class.java.simpleName}"
    }

    // Pure retry decision: only network failures, and only below MAX_ATTEMPTS.
    fun shouldRetry(network: Boolean, attempts: Int): Boolean =
        network && attempts < MAX_ATTEMPTS
}

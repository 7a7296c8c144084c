/*
 * Carries a machine-readable code next to a user-facing message, and classify maps any exception
 * from request() to one of these codes. Extending IOException lets these errors be thrown from the
 * same paths as network failures.
 */
package com.renroza.app;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

final class NativeRequestError extends IOException {
  final String code;

  NativeRequestError(String code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * Order matters: SocketTimeoutException is a subclass of InterruptedIOException, and
   * ConnectException and NoRouteToHostException are subclasses of SocketException, so the narrower
   * checks come first. Errors that already carry a code are returned unchanged, and anything left
   * over becomes NATIVE_REQUEST_FAILED.
   */
  static NativeRequestError classify(Exception error) {
    if (error instanceof NativeRequestError) return (NativeRequestError) error;
    if (error instanceof SSLException) {
      return new NativeRequestError(
        "NETWORK_TLS",
        "A secure connection to the game server could not be verified.");
    }
    if (error instanceof SocketTimeoutException) {
      return new NativeRequestError(
        "NETWORK_TIMEOUT", "The game server connection timed out.");
    }
    if (error instanceof UnknownHostException) {
      return new NativeRequestError(
        "NETWORK_DNS", "The game server address could not be reached.");
    }
    if (error instanceof ConnectException || error instanceof NoRouteToHostException) {
      return new NativeRequestError(
        "NETWORK_UNREACHABLE", "The game server is temporarily unreachable.");
    }
    if (error instanceof SocketException || error instanceof EOFException) {
      return new NativeRequestError(
        "NETWORK_INTERRUPTED", "The game server connection was interrupted.");
    }
    if (error instanceof InterruptedIOException) {
      return new NativeRequestError(
        "NATIVE_REQUEST_INTERRUPTED", "The game request was interrupted.");
    }
    return new NativeRequestError(
      "NATIVE_REQUEST_FAILED", "The game request could not be completed.");
  }
}

package com.apple.android.sdk.authentication;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Apple's MusicKit sign-in library, which no package registry serves. It makes the
 * sign-in Intent and reads the user token, or the error, from the result that the sign-in screen
 * returns; under Robolectric the run delivers that result. Only what MusicAccess calls is here.
 */
public final class SignIn {
  public static final String ACTION = "com.apple.android.sdk.authentication.SIGN_IN";
  public static final String EXTRA_DEVELOPER_TOKEN = "developerToken";
  public static final String EXTRA_USER_TOKEN = "musicUserToken";
  public static final String EXTRA_ERROR = "error";

  private SignIn() {}

  /** The Intent that starts the sign-in screen for a result. */
  public static Intent intent(String developerToken) {
    return new Intent(ACTION).putExtra(EXTRA_DEVELOPER_TOKEN, developerToken);
  }

  /** The user token of a successful sign-in; null when it was cancelled or failed. */
  public static String userToken(int resultCode, Intent data) {
    if (resultCode != Activity.RESULT_OK || data == null || data.hasExtra(EXTRA_ERROR)) return null;
    String token = data.getStringExtra(EXTRA_USER_TOKEN);
    return token == null || token.isEmpty() ? null : token;
  }

  /** The error that the sign-in screen reported, or null. */
  public static String error(Intent data) {
    return data == null ? null : data.getStringExtra(EXTRA_ERROR);
  }
}

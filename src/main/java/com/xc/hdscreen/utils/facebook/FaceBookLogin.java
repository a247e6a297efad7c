package com.xc.hdscreen.utils.facebook;

/**
 * Facebook sign-in. The app does not offer it (the login screen reports it as being developed),
 * so the helper has nothing to do yet.
 */
public class FaceBookLogin {
}

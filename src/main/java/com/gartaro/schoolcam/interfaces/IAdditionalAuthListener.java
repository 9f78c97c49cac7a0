/*
 * Exactly one of its two methods answers each confirmation request.
 */
package com.gartaro.schoolcam.interfaces;

/**
 * Answer of AuthManager.checkAdditionalAuth.
 */
public interface IAdditionalAuthListener {

    void onAdditionalAuthResponse(boolean authorized);

    void onError(String message);
}

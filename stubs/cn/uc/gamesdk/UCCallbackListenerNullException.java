/*
 * Stand-in for the UC game SDK (sign-in, billing, float button; the real SDK and its screens are not rebuilt).
 */
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
}

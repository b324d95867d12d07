/*
 * Exposes endCall, the one telephony service call this app makes, so that a ringing call can be
 * ended.
 */
package app.telephony;

/**
 * The host's hidden telephony service, as handed in by TelephonyManager's getITelephony.
 */
public interface TelephonyService {
    boolean endCall();
}

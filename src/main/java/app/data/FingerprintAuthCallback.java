package app.data;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import elraro.sms.Pin;

/**
 * Fingerprint unlock for the Pin screen. Pin sets stopped and cancels cancellationSignal in
 * onPause, and starts again in onResume.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

	 public final Pin pin;
	 public boolean stopped;
	 public CancellationSignal cancellationSignal;

	 public FingerprintAuthCallback(Pin pin) {
	 this.pin = pin;
	 }

	 public void startAuthentication(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
	 // Once Pin has set stopped, no new scan starts. Each scan gets a fresh signal, which is the
	 // one Pin cancels in onPause.
	 if (stopped) return;
	 cancellationSignal = new CancellationSignal();
	 manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	 }

	 @Override
	 public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
	 pin.unlockApp();
	 }

	 @Override
	 public void onAuthenticationFailed() {
	 // A failed read is only reported; the scan itself stays active, so the finger can be tried
	 // again.
	 AppUtil.showToast("Otisk prstu nebyl rozpoznán");
	 }
}

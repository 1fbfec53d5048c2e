package app.data;

/**
 * Run on the UI thread by SendTask after five send failures in a row.
 */
public final class PausedSendDialog implements Runnable {
	 @Override
	 public void run() {
	 // Only shows the message; it does not restart sending itself.
	 AppUtil.showAlert("Odesílání SMS", "Odesílání bylo pozastaveno, protože SMS se nepodařilo odeslat. "
	 + "Zkontrolujte signál a kredit a zkuste odeslání znovu.");
	 }
}

package elraro.sms;

/**
 * The installation screen for Android before 8.0; it differs from Instalace only in name.
 */
public class Instalace2 extends Instalace {
}

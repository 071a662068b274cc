package pl.talvivel.klient;

/**
 * Parametry builda aplikacji.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "pl.talvivel.klient";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2";

    public static final String ADRES_DOMYSLNY = "https://restauracja.example";
    public static final String SCIEZKA_STARTOWA = "";

}

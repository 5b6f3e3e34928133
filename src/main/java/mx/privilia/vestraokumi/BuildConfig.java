package mx.privilia.vestraokumi;

/**
 * Build-time constants.
 */
public final class BuildConfig {

    /** False en builds release. */
    public static final boolean DEBUG = false;

    /** applicationId final (del flavor). */
    public static final String APPLICATION_ID = "mx.privilia.vestraokumi.comercial";

    /** Tipo de build actual: "debug" o "release". */
    public static final String BUILD_TYPE = "release";

    /** Flavor del build. */
    public static final String FLAVOR = "comercial";

    /** Versión. */
    public static final String VERSION_NAME = "0.9.5";

    /** Código de la versión build. */
    public static final int VERSION_CODE = 17;

    /** URL del manifiesto de actualizaciones. */
    public static final String UPDATE_URL = "https://updates.example/terminal/version.json";
}

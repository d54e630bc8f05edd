package app.constants;

/** Resource ids, assigned at class initialisation so they are not compile-time constants. */
public abstract class IdConstants {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = 2131296574;
        secondId = 2131296951;
        thirdId = 2131297087;
    }
}

/**
 * getNoValue returns the fixed marker -999.
 */
public final class Sentinels {

    public static int getNoValue() {
        return -999;
    }

}

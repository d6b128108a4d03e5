package unnamed;

public final class Fingerprints {
    private Fingerprints() {}

    /** The fingerprint's first length characters, as used in the key store alias. */
    public static String prefix(String fingerprint, int length) { return fingerprint.substring(0, length); }
}

package app.ui;

/**
 * The step ResourceReader applies to binary data before reading it. The data carries no packing,
 * so the bytes are returned as they are.
 */
public final class ResourceUnpacker {

    private ResourceUnpacker() {
    }

    public static byte[] unpack(final byte[] data) {
        return data;
    }
}

package printer.protocol;

public class IntParser {
    /**
     * The battery reply carries the level as a plain number, so the value is the percentage as it
     * is.
     */
    public static int parse(int value) {
        return value;
    }
}

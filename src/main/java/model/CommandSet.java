package model;

/**
 * The outcome of a write to the printer: getResult() is the number of bytes written, in decimal,
 * or "-1" when nothing was written.
 */
public class CommandSet {
    private final String result;

    public CommandSet(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }
}

package printer.protocol;

/**
 * A window over the latest samples, holding at most capacity of them.
 */
public class SampleWindow {
    private final int capacity;

    public SampleWindow(int capacity) {
        this.capacity = capacity;
    }
}

package printer.protocol;

public class StringChecks {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}

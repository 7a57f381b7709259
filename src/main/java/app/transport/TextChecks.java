/*
 * Static string check; whitespace-only text such as " " counts as not empty.
 */
package app.transport;

final class TextChecks {

    private TextChecks() {
    }

    /**
     * True for a null or empty string.
     */
    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}

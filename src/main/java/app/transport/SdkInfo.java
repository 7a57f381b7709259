/*
 * Immutable holder of one boxed Integer, which may be null; getLanguageOption() returns it
 * unchanged.
 */
package app.transport;

/**
 * The SDK's settings that go with an event; getLanguageOption() is its language option.
 */
public final class SdkInfo {
    private final Integer languageOption;

    public SdkInfo(Integer languageOption) {
        this.languageOption = languageOption;
    }

    final Integer getLanguageOption() {
        return languageOption;
    }
}

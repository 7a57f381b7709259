package app.transport;

/**
 * The SDK's settings that go with an event; a() is its language option.
 */
public final class SdkInfo {
    private final Integer languageOption;

    public SdkInfo(Integer languageOption) {
        this.languageOption = languageOption;
    }

    final Integer a() {
        return languageOption;
    }
}

/*
 * Holds the model options passed to its constructor, plus three package-name constants built from
 * one shared format pattern.
 */
package app.mlkit;

import com.google.android.gms.common.internal.GmsLogger;
import app.models.ModelOptions;

public class ModelFileHelper {
    private final ModelOptions modelOptions;

    private static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");

    /**
     * Each constant fills the same pattern, so this one becomes com.google.mlkit.translate.models.
     */
    public static final String translateModelsPackage = String.format("com.google.mlkit.%s.models", "translate");
    public static final String customModelsPackage = String.format("com.google.mlkit.%s.models", "custom");
    static final String baseModelsPackage = String.format("com.google.mlkit.%s.models", "base");

    public ModelFileHelper(ModelOptions modelOptions) {
        this.modelOptions = modelOptions;
    }
}

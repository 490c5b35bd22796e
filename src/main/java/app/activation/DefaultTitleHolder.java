package app.activation;

import org.jetbrains.annotations.NotNull;

import resources.ActivationResources;

import text.TextResource;

public final class DefaultTitleHolder {

    private static final TextResource defaultTitle;

    @NotNull
    public static final TextResource getDefaultTitle() {
        return defaultTitle;
    }

    static {
        // Wraps the same id that TelvaVoStyle.getTitle returns. It is created once per class
        // load.
        defaultTitle = new TextResource(ActivationResources.title);
    }
}

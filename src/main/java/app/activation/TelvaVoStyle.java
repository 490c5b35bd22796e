/*
 * Singleton ActivationStyle whose getters each return a fixed resource id copied from
 * ActivationResources once, when the class initializes. The static block assigns most ids, while
 * the hint and description ids are set inline. getOptionalLinkText always returns null. Two extra
 * final getters expose the hint and description ids, which no other member returns. Because every
 * value is a static field set once, all callers of INSTANCE see the same ids for the life of the
 * class.
 */
package app.activation;

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationStyle;

import org.jetbrains.annotations.Nullable;

import resources.ActivationResources;

public final class TelvaVoStyle implements ActivationStyle {

    /**
     * Always null; getOptionalLinkText returns it, so the optional link text is reported as
     * absent.
     */
    @Nullable
    private static final Integer noIcon;

    private static final int titleRes;

    private static final int buttonTextRes;

    private static final int onTitleRes;

    private static final int offTitleRes;

    private static final int onDescriptionRes;

    private static final int offDescriptionRes;

    private static final int defaultTextRes;

    private static final int headerTitleRes;

    private static final int progressDescriptionRes;

    private static final int secondaryTextRes;

    private static final int defaultMessageRes;

    private static final int successMessageRes;

    private static final int headerResId;

    /**
     * Inline initializers run in textual order before the static block, so this id and
     * descriptionRes are already set before INSTANCE is created there.
     */
    private static final int hintRes = ActivationResources.hint;

    private static final int descriptionRes = ActivationResources.description;

    public static final TelvaVoStyle INSTANCE;

    private TelvaVoStyle() {
    }

    @Override
    public int getTitle() {
        return titleRes;
    }

    @Override
    public int getButtonText() {
        return buttonTextRes;
    }

    @Override
    public int getOnTitle() {
        return onTitleRes;
    }

    @Override
    public int getOffTitle() {
        return offTitleRes;
    }

    @Override
    public int getOnDescription() {
        return onDescriptionRes;
    }

    @Override
    public int getOffDescription() {
        return offDescriptionRes;
    }

    @Override
    public int getDefaultText() {
        return defaultTextRes;
    }

    @Override
    public int getHeaderTitle() {
        return headerTitleRes;
    }

    @Override
    public int getProgressDescription() {
        return progressDescriptionRes;
    }

    @Override
    public int getSecondaryText() {
        return secondaryTextRes;
    }

    @Override
    public int getDefaultMessage() {
        return defaultMessageRes;
    }

    @Override
    public int getSuccessMessage() {
        return successMessageRes;
    }

    /**
     * Lacks the get prefix of the other getters, but like them it returns a field set in the
     * static block, here from ActivationResources.header.
     */
    @Override
    public int headerResId() {
        return headerResId;
    }

    /**
     * Returns a boxed Integer so that no value can be expressed; here it is always null, and
     * callers must handle that.
     */
    @Nullable
    @Override
    public Integer getOptionalLinkText() {
        return noIcon;
    }

    public final int getHintRes() {
        return hintRes;
    }

    public final int getDescriptionRes() {
        return descriptionRes;
    }

    static {
        noIcon = null;
        // INSTANCE is created before the ids below are assigned. This works because the
        // constructor reads no fields and each getter reads its static field only when called,
        // after initialization has finished.
        INSTANCE = new TelvaVoStyle();
        titleRes = ActivationResources.title;
        buttonTextRes = ActivationResources.buttonText;
        onTitleRes = ActivationResources.onTitle;
        offTitleRes = ActivationResources.offTitle;
        onDescriptionRes = ActivationResources.onDescription;
        offDescriptionRes = ActivationResources.offDescription;
        defaultTextRes = ActivationResources.defaultText;
        headerTitleRes = ActivationResources.headerTitle;
        progressDescriptionRes = ActivationResources.progressDescription;
        secondaryTextRes = ActivationResources.secondaryText;
        defaultMessageRes = ActivationResources.defaultMessage;
        successMessageRes = ActivationResources.successMessage;
        headerResId = ActivationResources.header;

    }
}

package app.resources;

/** Colours of the UI component kit. */
public final class ColorIds2 {
    public static final int colorDefault = R.color.kit_colorDefault;
    public static final int colorDisabled = R.color.kit_colorDisabled;
    public static final int colorDisabledBackground = R.color.kit_colorDisabledBackground;
    public static final int colorDisabledHint = R.color.kit_colorDisabledHint;
    public static final int colorDisabledStroke = R.color.kit_colorDisabledStroke;
    public static final int colorDisabledText = R.color.kit_colorDisabledText;
    public static final int colorError = R.color.kit_colorError;
    public static final int colorErrorIcon = R.color.kit_colorErrorIcon;
    public static final int colorErrorText = R.color.kit_colorErrorText;
    public static final int colorNeutral = R.color.kit_colorNeutral;
    public static final int colorSuccess = R.color.kit_colorSuccess;
    public static final int colorSuccessHint = R.color.kit_colorSuccessHint;
    public static final int defaultIconColor = R.color.kit_defaultIconColor;
    public static final int disabledTint = R.color.kit_disabledTint;
    public static final int errorIconColor = R.color.kit_errorIconColor;
    public static final int infoIconColor = R.color.kit_infoIconColor;
    public static final int successIconColor = R.color.kit_successIconColor;
    public static final int warningIconColor = R.color.kit_warningIconColor;
    public static final int primaryStroke = R.color.kit_primaryStroke;
    public static final int primaryBackground = R.color.kit_primaryBackground;
    public static final int primaryRipple = R.color.kit_primaryRipple;
    public static final int primaryContent = R.color.kit_primaryContent;
    public static final int secondaryStroke = R.color.kit_secondaryStroke;
    public static final int secondaryBackground = R.color.kit_secondaryBackground;
    public static final int secondaryRipple = R.color.kit_secondaryRipple;
    public static final int secondaryContent = R.color.kit_secondaryContent;
    public static final int destructiveStroke = R.color.kit_destructiveStroke;
    public static final int destructiveBackground = R.color.kit_destructiveBackground;
    public static final int destructiveRipple = R.color.kit_destructiveRipple;
    public static final int destructiveContent = R.color.kit_destructiveContent;
    public static final int destructiveSolidStroke = R.color.kit_destructiveSolidStroke;
    public static final int destructiveSolidBackground = R.color.kit_destructiveSolidBackground;
    public static final int destructiveSolidRipple = R.color.kit_destructiveSolidRipple;
    public static final int destructiveSolidContent = R.color.kit_destructiveSolidContent;
    public static final int minorStroke = R.color.kit_minorStroke;
    public static final int minorBackground = R.color.kit_minorBackground;
    public static final int minorRipple = R.color.kit_minorRipple;
    public static final int minorContent = R.color.kit_minorContent;
    public static final int inlineStroke = R.color.kit_inlineStroke;
    public static final int inlineBackground = R.color.kit_inlineBackground;
    public static final int inlineRipple = R.color.kit_inlineRipple;
    public static final int inlineContent = R.color.kit_inlineContent;
    public static final int inlineDestructiveContent = R.color.kit_inlineDestructiveContent;
    public static final int progressColor = qrc.R.color.qrc_spinner;
}

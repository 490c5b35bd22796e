package cardreader;

/**
 * The attributes the card-reader screens' transitions read from their XML (attrs_sdk2.xml).
 */
public final class Styleables {
    public static final int[] scale = R.styleable.Scale;
    public static final int scaleStart = R.styleable.Scale_scaleStart;
    public static final int scaleEnd = R.styleable.Scale_scaleEnd;
    public static final int[] slideInOut = R.styleable.SlideInOut;
    public static final int slideInOutStart = R.styleable.SlideInOut_slideStart;
    public static final int slideInOutEnd = R.styleable.SlideInOut_slideEnd;
    public static final int[] changeBoundsByTarget = R.styleable.ChangeBoundsByTarget;
    public static final int changeBoundsByTargetStartTarget = R.styleable.ChangeBoundsByTarget_startTarget;
    public static final int changeBoundsByTargetEndTarget = R.styleable.ChangeBoundsByTarget_endTarget;

    private Styleables() {}
}

package res;

/** Sizes of the QR codes the SDK draws. */
public final class Dimens {
    public static final int imageSize = qrc.R.dimen.qrc_logo_size;
}

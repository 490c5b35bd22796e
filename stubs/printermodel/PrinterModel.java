package printermodel;

/**
 * Stand-in for the Star printer SDK's printer model and emulation choice (the SDK is not served):
 * every model here speaks Star raster.
 */
public enum PrinterModel {
    DEFAULT;

    public enum Emulation { StarRaster }

    public static Emulation getEmulation(PrinterModel model) {
        return Emulation.StarRaster;
    }
}

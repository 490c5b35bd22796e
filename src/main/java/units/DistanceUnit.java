package units;

/** The units a distance is shown in: kilometres or miles, converted from kilometres. */
public enum DistanceUnit {
    KILOMETER("km", "Kilometers", 1.0),
    MILE("mi", "Miles", 1.0 / 1.609344);

    private final String symbol;
    private final String label;
    private final double perKilometer;

    DistanceUnit(String symbol, String label, double perKilometer) {
        this.symbol = symbol;
        this.label = label;
        this.perKilometer = perKilometer;
    }

    /** kilometers expressed in this unit. */
    public double convert(double kilometers) {
        return kilometers * perKilometer;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getLabel() {
        return label;
    }
}

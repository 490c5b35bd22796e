package model;

/**
 * What the company hides on a job offer before the driver accepts it (all shown by default), and
 * whether an expired offer stays on screen.
 */
public class OfferDisplayFlags {
    public boolean hidePickupAddress;
    public boolean hidePickupZone;
    public boolean hideDropoffAddress;
    public boolean hideDropoffZone;
    public boolean hidePassenger;
    public boolean hideInfo;
    public boolean hideTags;
    public boolean showExpiredView;
}

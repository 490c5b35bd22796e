/*
 * Stores offers by index in insertion order and keeps at most one entry per offerId: addOffer
 * first removes any entry whose job has the same offerId, then adds the new one. removeExpired
 * drops offers whose expiresAt is more than five minutes before the current server time. Every
 * method synchronizes on the registry.
 */
package app.offers;

import app.jobs.SessionManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class OfferRegistry
{

  private LinkedHashMap<Integer, Offer> offers;
  /**
   * 5 * 60 * 1000 = 300000 ms.
   */
  static long maxOfferAgeMillis = 5 * 60 * 1000;

  public OfferRegistry()
  {
    this.offers = new LinkedHashMap();
  }

  public synchronized void addOffer(Offer offer)
  {
    Iterator<Offer> iter = this.offers.values().iterator();
    while (iter.hasNext())
    {
      Offer of = iter.next();
      if (of.job.offerId == offer.job.offerId)
      {
        iter.remove();
      }
    }
    // If an offer with the same index already exists under a different offerId, it is replaced.
    this.offers.put(offer.index, offer);
  }

  public synchronized Offer getOffer(int index)
  {
    return this.offers.get(index);
  }
  public synchronized Offer findById(long offerId)
  {
    for (Offer of : this.offers.values())
    {
      if (of.job.offerId == offerId)
      {
        return of;
      }
    }
    return null;
  }
  public synchronized void collectOffers(Collection<Offer> into)
  {
    // Copies only references into the caller's collection, while holding the lock.
    into.addAll(this.offers.values());
  }
  public synchronized void removeExpired()
  {
    // drop offers that expired more than maxOfferAgeMillis ago
    long earliestExpiry = SessionManager.currentServerTime() - OfferRegistry.maxOfferAgeMillis;

    Iterator<Offer> iter = this.offers.values().iterator();
    while (iter.hasNext())
    {
      Offer offer = iter.next();
      // Example: at server time 1000000 the cutoff is 700000; an offer expiring at 699999 is
      // removed, and one expiring at 700000 is kept.
      if (offer.job.expiresAt < earliestExpiry)
      {
        iter.remove();
      }
    }

  }
}

/*
 * Holds one job offer's lifecycle state next to its JobOffer payload, and works out a deadline
 * each time the state changes. respond() records the driver's answer and maps it to state 3, 4 or
 * 5. setState() then sets the deadline to now, to now plus timeoutMillis, or to 0, depending on
 * the state, the job's subType and the immediate flag. Two Offer objects are equal when their jobs
 * share an offerId, even if their indexes differ.
 */
package app.offers;

import joboffer.JobOffer;

public class Offer
{
  /**
   * OfferRegistry stores the offer under this key, and OfferLauncher queues, activates and
   * compares offers by it.
   */
  public final int index;
  public JobOffer job;
  /**
   * Starts at 0 with deadline 0, matching what setState(0) would produce.
   */
  private int state = 0;

  boolean responded = false;
  int responseIndex = 0;
  private long deadline;
  private boolean acknowledged;

  final long timeoutMillis;
  final boolean immediate;

  public Offer(int index, JobOffer job, long timeoutMillis, boolean immediate)
  {
    this.index = index;
    this.job = job;
    this.timeoutMillis = timeoutMillis;
    this.immediate = immediate;
  }

  public void acknowledge()
  {
    this.acknowledged = true;
  }
  public int getState()
  {
    return this.state;
  }

  public long getDeadline()
  {
    return this.deadline;
  }
  public boolean isAcknowledged()
  {
    return acknowledged;
  }

  public boolean isActive()
  {
    // True only for subType 0 or 1; such offers, like immediate ones, get a deadline of now rather
    // than a delayed one.
    return (this.job.subType == 0 || this.job.subType == 1);
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof Offer)
    {
      Offer off = (Offer) o;
      return (off.job.offerId == this.job.offerId);
    }
    return super.equals(o);
  }

  public void setState(int state)
  {
    this.state = state;
    // Example: setState(1) with subType 2, immediate false and timeoutMillis 30000 gives deadline
    // now+30000; with subType 0 it gives now.
    switch (state)
    {
    case 1:
    case 3:
    case 4:
    case 5: {
      if (this.isActive() || immediate)
      {
        this.deadline = System.currentTimeMillis();
      } else
      {
        this.deadline = System.currentTimeMillis() + this.timeoutMillis;
      }
      break;
    }
    case 2: {
      if (this.isActive() || immediate)
      {
        this.deadline = System.currentTimeMillis();
      } else
      {
        // State 2 gets no future deadline: a non-active, non-immediate offer ends up with 0.
        this.deadline = 0;
      }
      break;
    }
    // Any unlisted state, such as 7 or -1, falls through to case 0 and clears the deadline.
    default:
    case 0: {
      this.deadline = 0L;
      break;
    }
    }
  }

  public void respond(int resp, int current)
  {
    this.responded = true;
    this.responseIndex = resp;
    // respond(2, 2) gives state 3, respond(1, 2) gives 4, and respond(0, 2) or any negative resp
    // gives 5.
    if (resp > 0)
    {
      if (current == resp)
      {
        this.setState(3);
      } else
      {
        this.setState(4);
      }
    } else
    {
      this.setState(5);
    }
  }

  public boolean isRecallable()
  {
    int subType = this.job.subType;
    if (subType != 0)
    {
      // Only subType 4 is not recallable.
      return subType != 4;
    }
    return true;
  }
}

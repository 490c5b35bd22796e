/*
 * Picks a tariff for a job. It first tries the tariff whose category matches the job's fare quote
 * category, then the job's own category, and pairs the match with the schedule description for the
 * given time. If neither matches, both fields are null.
 */
package tariff;

import com.cyridor.common.data.job.fare.FareQuote;
import com.cyridor.common.data.schedule.ScheduleStack.ScheduleDescription;
import com.cyridor.common.data.tariff.Tariff;
import com.cyridor.common.data.tariff.TariffOptions;

import model.Job;

import util.FareQuoteHelper;

public class TariffSelector {



    /**
     * Result pair; both fields are null when no tariff matched.
     */
    public static class SoldeNor {
        public final Tariff tariff;
        public final ScheduleDescription schedule;

        public SoldeNor(Tariff tariff, ScheduleDescription schedule) {
            this.tariff = tariff;
            this.schedule = schedule;
        }
    }

    public static SoldeNor selectTariff(Job job, TariffOptions tariffData, long now) {
        // The quote's category wins. For example, with quote cat 3, job category 5 and tariffs for
        // both, the category 3 tariff is returned.
        FareQuote quote = FareQuoteHelper.getFareQuote(job);
        if(quote!=null){
            for (Tariff t: tariffData.tariffs) {
                if (t.category_id == quote.cat) {
                    ScheduleDescription sd = tariffData.schedules.getSceduleDescription(now);
                    return new SoldeNor(t, sd);
                }
            }
        }

        // Also reached when a quote exists but no tariff has its category.
        for (Tariff t: tariffData.tariffs) {
            if (t.category_id == job.details.categoryId) {
                ScheduleDescription sd = tariffData.schedules.getSceduleDescription(now);
                return new SoldeNor(t, sd);
            }
        }
        return new SoldeNor(null,null);
    }
}

package util;

import com.cyridor.common.data.config.DriverAppConfig;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.job.fare.FareQuote;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import geo.DistanceFormat;
import json.JsonArray2;
import json.JsonException;
import json.JsonObject2;
import model.Job;

/**
 * Reads what a job's booking extras carry about its price and clients: the fare quote ("fare"),
 * the tariff ("tariff_id") and the clients with their payment instructions ("clients").
 */
public class FareQuoteHelper {
    /** Average town speed used to turn a distance into a driving time (m/s, 30 km/h). */
    private static final double DRIVING_SPEED = 30.0 / 3.6;

    /** The booking's fare quote, null without one or when it does not parse. */
    public static FareQuote getFareQuote(Job job) {
        JsonObject2 fare = job.getExtras().optObject("fare");
        if (fare == null) {
            return null;
        }
        try {
            return JsonMapper.convert(fare, FareQuote.class);
        } catch (JsonException e) {
            return null;
        }
    }

    /** The quoted price, else the job's own price. */
    public static float getFlatPrice(Job job) {
        FareQuote quote = getFareQuote(job);
        return quote != null ? quote.price : (float) job.details.price;
    }

    /** A job without a tariff gives "-1", the value the cashier reads as no tariff (a flat fare). */
    public static String getTariffId(Job job) {
        return job.getExtras().optString("tariff_id", "-1");
    }

    public static ArrayList<JobClientInfo> getClients(Job job) {
        ArrayList<JobClientInfo> clients = new ArrayList<>();
        JsonArray2 array = job.getExtras().optArray("clients");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    clients.add(JsonMapper.convert(array.get(i), JobClientInfo.class));
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }
        }
        return clients;
    }

    public static ArrayList<JobClientInfo> getClientInfos(Job job) {
        return getClients(job);
    }

    /** The payment instructions of one client, null for an unknown client. */
    public static ClientPaymentInfo getClientPaymentInfo(Job job, long clientId) {
        for (JobClientInfo client : getClients(job)) {
            if (client.client_id == clientId) {
                return client.pay_info;
            }
        }
        return null;
    }

    /** meters as a distance, or as the minutes it takes to drive them. */
    public static String formatDistance(float meters, DriverAppConfig.DistanceDisplayMode mode) {
        if (mode == DriverAppConfig.DistanceDisplayMode.DRIVING_TIME) {
            return String.format(Locale.getDefault(), "%d min", Math.round(meters / DRIVING_SPEED / 60));
        }
        return DistanceFormat.format(meters);
    }

    public static String formatPickupDistance(float meters, DriverAppConfig.DistanceDisplayMode mode) {
        return formatDistance(meters, mode);
    }
}

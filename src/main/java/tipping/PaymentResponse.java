/*
 * Holds a parsed payment reply: an integer response code, whether account type selection is
 * allowed, and optional gratuity and installment settings that are null when the reply leaves them
 * out. The nested classes carry those optional parts. ResponseParserImpl fills GratuityInfo from
 * fields set directly on the payload and InstallmentConfig from a nested config object. Every
 * field is final and is set only in the constructors.
 */
package tipping;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.List;

public final class PaymentResponse {

    private final int responseCode;
    /**
     * As filled by ResponseParserImpl, this is false unless the payload explicitly sets
     * ACCOUNT_TYPE_SELECTION to true.
     */
    private final boolean allowAccountTypeSelection;

    /**
     * Null means there is no usable gratuity block, so callers must check before reading its
     * types.
     */
    @Nullable
    private final GratuityInfo gratuity;

    /**
     * Null when the reply has no complete installment config.
     */
    @Nullable
    private final InstallmentConfig installment;

    public PaymentResponse(int responseCode, boolean allowAccountTypeSelection,
                           @Nullable GratuityInfo gratuity, @Nullable InstallmentConfig installment) {

        this.responseCode = responseCode;
        this.allowAccountTypeSelection = allowAccountTypeSelection;
        this.gratuity = gratuity;
        this.installment = installment;
    }

    public boolean isAccountTypeSelection() {

        return allowAccountTypeSelection;
    }

    public int getResponseCode() {

        return responseCode;
    }

    @Nullable
    public GratuityInfo getGratuity() {

        return gratuity;
    }

    @Nullable
    public InstallmentConfig getInstallment() {

        return installment;
    }

    /**
     * Gratuity settings. minPaVersion and currencyExponent are kept as the strings read from the
     * reply, not converted to numbers.
     */
    public static final class GratuityInfo {

        private final String type;
        private final List<GratuityType> types;
        private final String minPaVersion;
        private final String currencyExponent;

        public GratuityInfo(@NonNull String type, @NonNull List<GratuityType> types,
                            @NonNull String minPaVersion, @NonNull String currencyExponent) {

            this.type = type;
            this.types = types;
            this.minPaVersion = minPaVersion;
            this.currencyExponent = currencyExponent;
        }

        @NonNull
        public List<GratuityType> getTypes() {

            return types;
        }

        @NonNull
        public String getCurrencyExponent() {

            return currencyExponent;
        }

        @NonNull
        public String getMinPaVersion() {

            return minPaVersion;
        }

        @NonNull
        public String getType() {

            return type;
        }
    }

    /**
     * Installment choices as an int array in reply order, plus an integer minimum amount.
     */
    public static final class InstallmentConfig {

        private final int[] options;
        private final int minAmount;

        public InstallmentConfig(int[] options, int minAmount) {
            this.options = options;
            this.minAmount = minAmount;
        }

        public int getMinAmount() {
            return minAmount;
        }

        @NonNull
        public int[] getOptions() {
            // Returns the array held by this object itself, not a copy.
            return options;
        }
    }

    /**
     * One allowed gratuity kind: its name and the ALLOW_CENTS flag read with it.
     */
    public static final class GratuityType {

        private final String name;
        private final boolean allowCents;

        public GratuityType(@NonNull String name, boolean allowCents) {
            this.name = name;
            this.allowCents = allowCents;
        }

        @NonNull
        public String getName() {
            return name;
        }
    }
}
